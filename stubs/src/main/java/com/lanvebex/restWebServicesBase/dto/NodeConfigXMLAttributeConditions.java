// Stand-in for the platform library restWebServicesBase.dto: the attribute conditions of a node configuration XML.
package com.lanvebex.restWebServicesBase.dto;

public class NodeConfigXMLAttributeConditions {
}
