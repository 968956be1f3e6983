/*
 * Runs the MIDlet lifecycle, keeps one MIDI player per entry of musicPaths for background music,
 * and stores small settings in a record store named "rms". The constructor restores the music
 * switch from record 1 before startApp shows the game screen; later startApp calls resume the
 * current track instead. Players are created on the first playTrack call and held statically, so
 * playTrack, setMusicOn and destroyApp all work on the same array, and media and storage failures
 * are swallowed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet {

	private GameScreen gameScreen;		// 游戏主屏幕
	static GameMIDlet instance;			// 当前唯一实例，用于退出应用

	static String[] musicPaths = {"/logo.mid", "/city.mid", "/outer.mid", "/fight.mid"};
	static Player[] players = null;		// 所有音乐播放器
	private static int currentTrack;	// 当前音轨索引
	private static boolean musicOn = true;	// 音乐开关

	/** 构造函数：初始化实例，并从 RMS 读取音乐开关 */
	public GameMIDlet() {
		instance = this;
		// record 1: 音乐开关
		byte[] data;
		// With no stored record, setMusicOn(true) writes a default of 1; its stop loop only runs
		// for false, so the still-null players array is not touched.
		if ((data = readRecord(1)) != null)
			musicOn = data[0] != 0;
		else
			setMusicOn(true);
	}

	public void pauseApp() {
	}

	/** 销毁：关闭所有播放器，释放其媒体资源，并通知系统销毁 */
	public void destroyApp(boolean unconditional) {
		// players stays null until the first playTrack call, so there may be nothing to close.
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				// A slot stays null when its player could not be created.
				if (players[i] == null) continue;
				try {
					players[i].close();
				} catch (Exception e) {
				}
			}
		}
		instance.notifyDestroyed();
		instance = null;
	}

	/** 启动：显示游戏屏幕（首次创建，否则恢复播放当前音轨） */
	public void startApp() {
		Display display = Display.getDisplay(this);
		if (gameScreen == null)
			gameScreen = new GameScreen();
		else
			playTrack(-1, -1);
		display.setCurrent(gameScreen);
	}

	/** 获取音乐开关状态 */
	public static boolean isMusicOn() {
		return musicOn;
	}

	/** 读取 RMS 记录，返回字节数据，不存在或空返回 null */
	public static byte[] readRecord(int i) {
		RecordStore rs = null;
		byte[] bs = null;
		try {
			rs = RecordStore.openRecordStore("rms", false);
			// An empty record is treated like a missing one; a missing store or record id throws
			// and also yields null.
			if ((bs = rs.getRecord(i)).length <= 0) bs = null;
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return bs;
	}

	/** 播放指定音轨（-1 表示继续当前音轨，小于 -1 只停止），loops 为循环次数（-1 无限循环） */
	public static void playTrack(int index, int loops) {
		if (players == null) {
			players = new Player[musicPaths.length];
			for (int i = 0; i < players.length; i++) {
				// Each slot is filled on its own, so a resource or player that fails leaves only
				// that slot null.
				InputStream is = new Object().getClass().getResourceAsStream(musicPaths[i]);
				try {
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].prefetch();
					players[i].realize();
				} catch (Exception e) {
				}
			}
		}
		// An index below -1, as in playTrack(-2, -1), skips the early return, stops every started
		// player and returns at the index check without changing currentTrack, so a later -1
		// resumes that track.
		if (index == -1) index = currentTrack;
		// 该轨道正在播放，不重复开始
		if (index >= 0 && players[index] != null && players[index].getState() == Player.STARTED) return;
		// 停止所有正在播放的轨道
		for (int i = 0; i < players.length; i++) {
			if (players[i] == null || players[i].getState() != Player.STARTED) continue;
			try {
				players[i].stop();
			} catch (Exception e) {
			}
		}
		if (index < 0) return;
		currentTrack = index;
		// currentTrack is recorded even while music is off, so a later playTrack(-1, ...) after
		// switching music on starts the right track.
		if (!musicOn) return;
		try {
			players[index].setLoopCount(loops);
			players[index].start();
		} catch (Exception e) {
		}
	}

	/** 写入 RMS 记录（不足时补空记录），返回是否成功 */
	public static boolean writeRecord(int i, byte[] data) {
		RecordStore rs = null;
		boolean ok = false;
		try {
			rs = RecordStore.openRecordStore("rms", true);
			// In a new store, writeRecord(3, ...) first adds empty records until three exist and
			// then overwrites record 3.
			while (rs.getNumRecords() < i)
				rs.addRecord(new byte[0], 0, 0);
			rs.setRecord(i, data, 0, data.length);
			ok = true;
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return ok;
	}

	/** 设置音乐开关，关闭则停止正在播放的音轨，并保存到 RMS */
	public static void setMusicOn(boolean flag) {
		musicOn = flag;
		if (!musicOn) {
			// Turning music off only stops players here; turning it on starts nothing.
			for (int i = 0; i < players.length; i++) {
				if (players[i] == null || players[i].getState() != Player.STARTED) continue;
				try {
					players[i].stop();
				} catch (Exception e) {
				}
			}
		}
	// record 1: 音乐开关
	writeRecord(1, musicOn ? new byte[]{1} : new byte[]{0});
}
}
