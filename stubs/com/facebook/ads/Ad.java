// Stand-in for the Facebook Audience Network ad handle, passed to the listeners; the app reads
// nothing from it.
package com.facebook.ads;

public interface Ad {
}
