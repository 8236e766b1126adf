/*
 * Static helpers shared by the game: resource streams from the application jar, frame timing
 * against one shared start mark, a linear congruential random generator, and one sound player at a
 * time.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *  Util утилиты
 */
public final class Util
{

	private static long startTime;

	private static int seed;

	private static boolean soundEnabled;

	private static Player player = null;

	static
	{

		seed = (int)System.currentTimeMillis();
		soundEnabled = true;
	}

	// чтение файла
	public static final DataInputStream openResource(String resource)
	{

		// The leading slash makes the name absolute from the jar root; AppLink must already be
		// constructed.
		return new DataInputStream(AppLink.instance.getClass().getResourceAsStream("/" + resource));
	}

	// Начать отсчет
	public static final void markTime()
	{

		startTime = System.currentTimeMillis();
	}

	// Количество прошедшего времени
	public static final int elapsedMillis()
	{
		return (int)(System.currentTimeMillis() - startTime);
	}

	// Остаток текущей задачи
	public static final void sleepRemaining(int desired)
	{

		sleep(desired - elapsedMillis());
	}

	// Пауза
	public static final void sleep(long amount)
	{

		if(amount > 0L) try
		{

			Thread.sleep(amount);
		} catch(Exception e)
		{
		}
	}

	// Генерация псевдослучайных чисел
	public static final int nextRandom()
	{

		// Overflow can make the result negative, which randomInt allows for.
		return (seed = (seed * 214014 + 2531011) % 701239857);
	}

	// Генерация псевдослучайных чисел в диапазоне
	public static final int randomInt(int range1, int range2)
	{

		int value;
		// A negative remainder is subtracted instead: range 1-6 and remainder -3 give 4, so
		// results stay within range1..range2.
		if((value = nextRandom() % (range2 - range1 + 1)) < 0)
		{
			return range1 - value;
		}
		return range1 + value;
	}

	// Управление звуком
	public static final void setSoundEnabled(boolean enabled)
	{

		if(!enabled) stopSound();
		soundEnabled = enabled;
	}

	// воспроизведение звука
	public static final void playSound(String source, boolean repeat)
	{

		if(soundEnabled)
		{

			stopSound();
			try
			{

				// Names ending in .wav play as WAV, everything else as MIDI; any earlier sound is
				// stopped first.
				player = Manager.createPlayer(openResource(source), source.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/midi");
				// A loop count of -1 repeats until stopped.
				if(repeat) player.setLoopCount(-1);
				player.start();

			} catch(Exception e)
			{}
		}
	}

	// завершение звука
	public static final void stopSound()
	{

		try
		{

			if(player != null)
			{

				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		} catch(Exception e)
		{}
	}
}
