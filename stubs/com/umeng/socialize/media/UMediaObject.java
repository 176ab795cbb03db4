// Stand-in for the Umeng social SDK's UMediaObject, which no registry serves: anything that can be
// shared.
package com.umeng.socialize.media;

public interface UMediaObject {
}
