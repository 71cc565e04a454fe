package jp.co.dravalor.lib;

/**
 * 共通処理
 *
 */
public class Util
{
	/** 現在時刻から指定ミリ秒後の時刻を取得する。
	 * @param afterTime ミリ秒
	 * @return AlarmManager.RTC_WAKEUP に渡す時刻（エポックからのミリ秒）
	 */
	public static long getAfterTime(long afterTime){
		return System.currentTimeMillis() + afterTime;
	}
}
