// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
// The video properties of a video node (none is read here).
package com.amazon.cloud.metadata;

public class VideoMetadata {
}
