// Stand-in for the platform library restWebServicesBase.mbomHelpers: a product occurrence with its reference and manufacturing parent.
package com.lanvebex.restWebServicesBase.mbomHelpers;

public record EbomMbomInfo(String ebomOccPathStr, String ebomRefPID, String mbomRefPID) {
}
