// Stand-in for the platform library restWebServicesBase.monoids: the children of a product occurrence.
package com.lanvebex.restWebServicesBase.monoids;

public class ChildrenDetails {
}
