// Stand-in for the cameraview library's Control marker interface, which no served version of
// that library holds in this package; Focus implements it.
package com.otaliastudios.cameraview;

public interface Control {
}
