package com.galreria.allsafeF.base;

/**
 * 타이머 시간 만료 리스너
 * 
 */
public interface OnTimeOverListener
{
	/**
	 * 시간이 만료가 되면 호출 되는 함수
	 */
	public void onTimeOver();
}
