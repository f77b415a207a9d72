/*
 * Starts the sound device on the worker's playBuffer inside a privileged block; run always gives
 * null.
 */
import java.security.PrivilegedAction;

import sun.audio.AudioPlayer;

/**
 * 在特权下开始播放：把播放缓冲区交给声音设备
 */
class PrivilegedPlayAction implements PrivilegedAction<Object> {
	UrlAudioStreamer worker;

	public PrivilegedPlayAction(UrlAudioStreamer worker) {
		this.worker = worker;
	}

	public Object run() {
		AudioPlayer.player.start(worker.playBuffer);
		return null;
	}
}
