/*
 * Defines a VolumeProviderCompat callback with a single override that receives the provider whose
 * volume changed.
 */
package android.support.v4.media.session;

import androidx.media.VolumeProviderCompat;

class MediaSessionImplBaseVolumeCallback extends VolumeProviderCompat.Callback {
    @Override // androidx.media.VolumeProviderCompat.Callback
    public void onVolumeChanged(VolumeProviderCompat volumeProvider) {
        throw null;
    }
}
