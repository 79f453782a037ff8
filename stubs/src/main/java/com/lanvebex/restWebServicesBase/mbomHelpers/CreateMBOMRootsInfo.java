// Stand-in for the platform library restWebServicesBase.mbomHelpers: the root product and root manufacturing item of a job.
package com.lanvebex.restWebServicesBase.mbomHelpers;

public record CreateMBOMRootsInfo(IdAndTitle product, IdAndTitle mfgItem) {
}
