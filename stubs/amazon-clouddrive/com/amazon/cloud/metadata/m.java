// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// metadata.m = ListNodesRequest: lists the nodes that match the filters.
package com.amazon.cloud.metadata;

public class m extends ListRequest {
}
