// Stand-in for Meta Audience Network's Ad, not the real library: the type every ad's callbacks name.
package com.facebook.ads;

public interface Ad {
}
