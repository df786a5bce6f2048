// Stand-in for the Vungle Publisher SDK's Orientation: the play orientation choices the project uses.
package com.vungle.publisher;

public enum Orientation {
    autoRotate
}
