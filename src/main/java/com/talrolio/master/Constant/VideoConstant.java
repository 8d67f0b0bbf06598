/*
 * Collects the request code for the audio permission and the result codes for recording and
 * playback. It also holds the key under which a list play position is passed.
 */
package com.talrolio.master.Constant;

public class VideoConstant {
    public final static int PERMISSIONS_REQUEST_FOR_AUDIO = 0x01;      // 授权录音机
    public final static int RECORD_SUCCESS = 100;                      // 录制成功
    public final static int RECORD_FAIL    = 101;                      // 录制失败
    public final static int RECORD_TOO_SHORT = 102;                    // 录制时间太短

    /**
     * Playback codes continue the recording codes at 103 and 104, so all five outcome codes stay
     * distinct.
     */
    public final static int PLAY_COMPLETION = 103;                     // 播放成功
    public final static int PLAY_ERROR = 104;                          // 播放失败
    public final static String PLAY_POSITION = "position";             // Recyclerview播放位置标志
}
