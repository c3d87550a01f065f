// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The base of the models read from the service's JSON.
package com.amazon.cloud.metadata;

public abstract class Model {
}
