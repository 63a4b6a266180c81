/*
 * Holds one media item's title, id, path, artist, duration and a playing flag, and flattens them
 * to a Parcel and back. The Parcel constructor reads the fields in exactly the order that
 * writeToParcel writes them, with the flag as one byte, so a change to either side must be made to
 * both.
 */
package pelbelia.karaoke;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio or video file from the media store. The duration is in seconds. It is Parcelable
 * because it travels in fragment arguments and in the intent that starts MusicService.
 */
public class Song implements Parcelable {
    private String title;
    private int id;
    private String fullPath;
    private String artist;
    private int duration;
    private boolean playing;

    public Song(String title, int id, String fullPath, String artist, int duration) {
        this.title = title;
        this.id = id;
        this.fullPath = fullPath;
        this.artist = artist;
        this.duration = duration;
    }

    protected Song(Parcel in) {
        // Java evaluates these arguments left to right, giving the read order title, id, fullPath,
        // artist, duration.
        this(in.readString(), in.readInt(), in.readString(), in.readString(), in.readInt());
        // Any non-zero byte reads as playing; the writer only ever stores 1 or 0.
        playing = in.readByte() != 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getFullPath() {
        return fullPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(id);
        dest.writeString(fullPath);
        dest.writeString(artist);
        dest.writeInt(duration);
        // The boolean goes out as a byte, written last, after the five constructor fields.
        dest.writeByte((byte) (playing ? 1 : 0));
    }
}
