/*
 * Receives progress from a ShoutcastFetchTask for one item. Metadata goes to the activity's
 * showShoutcastTrackInfo along with that item. For the not-a-number and too-few-fields status
 * codes, the HTML passed in is kept on the activity's lastBadHtml, and every other code is
 * ignored.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio581100_ShoutcastListener implements ShoutcastFetchTask.ProgressListener
{
    final Audio581100 activity;
    final AudioItem item;
    
    Audio581100_ShoutcastListener(final Audio581100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
        this.activity.showShoutcastTrackInfo(this.item, shoutcastMetadata);
    }
    
    @Override
    public final void onStatus(final String lastBadHtml, final int code) {
        if (code == ShoutcastFetchTask.STATUS_NOT_A_NUMBER || code == ShoutcastFetchTask.STATUS_TOO_FEW_FIELDS) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
