package co.velledex.sinhalamp3songs;

final class Podcast_1589122413_e7be4fdcc1$17 implements Runnable {
    final Podcast_1589122413_e7be4fdcc1 this$0;

    final AudioItem val$item;

    Podcast_1589122413_e7be4fdcc1$17(Podcast_1589122413_e7be4fdcc1 podcast, final AudioItem item) {
        super();
        this.this$0 = podcast;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();

        this.this$0.clearTrackInfoItem();
        this.this$0.trackInfoTitle       = this.val$item.title;
        this.this$0.trackInfoArtist      = "";
        this.this$0.trackInfoAlbum       = "";
        this.this$0.trackInfoYear        = "";
        this.this$0.trackInfoShoutcast   = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
