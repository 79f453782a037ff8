// Stand-in for the platform library restWebServicesBase.dto.createMBOM: how one manufacturing item is to be instantiated.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class MfgItemInstantiationInformationDTO {
}
