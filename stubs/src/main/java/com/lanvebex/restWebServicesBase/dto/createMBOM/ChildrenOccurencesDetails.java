// Stand-in for the platform library restWebServicesBase.dto.createMBOM: the children occurrences of an expanded product.
package com.lanvebex.restWebServicesBase.dto.createMBOM;

public class ChildrenOccurencesDetails {
}
