// Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that is not rebuilt here.
package com.google.ads;

public interface Ad {
}
