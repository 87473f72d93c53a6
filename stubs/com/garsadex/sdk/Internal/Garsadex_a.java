// Stand-in for the SDK core's sandbox callback object, which the sandbox receives at its init.
package com.garsadex.sdk.Internal;

public class Garsadex_a {
}
