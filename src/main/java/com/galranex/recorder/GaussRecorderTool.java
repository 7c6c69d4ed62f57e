package com.galranex.recorder;

/**
 * Static holder for a single recorder and a single player shared by every caller in the process.
 */
public class GaussRecorderTool
{
	private static SpeexRecorder recorderInstance;
	private static Thread recorderThread;
	private static SpeexPlayer splayer;

	public static final int STOPPED = 0x00;
	public static final int RECORDING = 0x01;
	
	/**
	 * 开始录音
	 * @param savePath
	 * @param _listener
	 */
	public static void startRecording(String savePath, final Listener2SpeexEncode _listener)
	{
		// A recording still running is cancelled before the new one replaces it, and its thread is
		// waited for, so one records at a time and no file is written by two.
		if (recorderInstance != null)
		{
			recorderInstance.cancel();
			try
			{
				recorderThread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		recorderInstance = new SpeexRecorder(savePath, _listener);
		recorderThread = new Thread(recorderInstance);
		recorderThread.start();
		recorderInstance.setRecording(true);
	}

	/**
	 * 结束录音
	 */
	public static void stopRecording()
	{
		if (recorderInstance == null) {
            return;
        }
		recorderInstance.setRecording(false);
	}
	
	/**
	 * 取消录音
	 */
	public static void cancelRecording()
	{
		// Unlike stopRecording, the recording is discarded: its file is deleted and its listener
		// is not told.
		if (recorderInstance == null) {
            return;
        }
		recorderInstance.cancel();
	}

	/**
	 * 播放录音
	 * @param savePath 保存录音的路劲
	 * @param _listener 监听器
	 */
	public static void playRecording(String savePath, final Listener2SpeexDecode _listener)
	{
		// Stop the current player before replacing it, so at most one player is held.
		if (splayer != null)
		{
		    splayer.stopPlay();
        }
		
		splayer = new SpeexPlayer(savePath, _listener);
		splayer.startPlay();
	}

	/**
	 * 停止播放录音
	 */
	public static void stopPlayRecording()
	{
		if (splayer != null)
		{
		    splayer.stopPlay();
        }
	}

	/**
	 * Returns 0 until a recording has been started, then the current recorder's last volume.
	 */
	public static double getVolume()
	{
		if (recorderInstance == null) {
            return 0;
        }

        return recorderInstance.record_volume;
	}
}
