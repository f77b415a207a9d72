/*
 * Runs the decode stage of playback: it reads whole frames of worker.frameSize bytes from the
 * input buffer, decodes each to 240 bytes and writes them to the output buffer until aborted,
 * stopped or out of input. The worker's startFrame seeds the frame count that places the seek-bar
 * knob.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * 解码线程：从文件缓冲区读取18字节的声音帧，每帧解码为240字节的8kHz μ-law，
 * 写入播放缓冲区，并移动滑块、报告播放时间
 */
class AudioDecoderThread extends Thread {
	UrlAudioStreamer worker;
	RingBufferStream input;
	RingBufferStream output;
	boolean abort;

	public AudioDecoderThread(UrlAudioStreamer host, String name, UrlAudioStreamer worker,
			RingBufferStream input, RingBufferStream output) {
		super(name);
		this.worker = worker;
		this.input = input;
		this.output = output;
	}

	public void run() {
		VPlayer player = worker.player;
		RingBufferStream out = output;
		DataInputStream in = new DataInputStream(input);
		byte[] frame = new byte[worker.frameSize];
		byte[] pcm = new byte[240];
		long frames = worker.startFrame;
		try {
			while (!abort && !worker.stopped) {
				in.readFully(frame);
				VoiceCodec.decode(frame, pcm);
				out.write(pcm, pcm.length);
				// Checked again after the write, which can block, so a stop that came meanwhile
				// moves neither the knob nor the time.
				if (abort || worker.stopped) break;
				frames++;
				if (PlayerConfig.showSeekBar) {
					player.moveKnob(player.leftMargin + (int) (frames * player.pixelsPerFrame));
					// Time is refreshed on every 33rd frame only, for example at frames 33 and 66.
					if (frames % 33 == 0) player.updateElapsedTime();
				}
			}
		} catch (EOFException ex) {
			// 数据结束
			out.setEOF();
		} catch (IOException ex) {
		}
	}

	public void aborted() {
		abort = true;
	}
}
