package com.brilalor.ginie.util;

import java.io.Serializable;

public class DataInfo implements Serializable {
	/**
	 * Keep this fixed, or instances serialized earlier will fail to load.
	 */
	private static final long serialVersionUID = 1L;
	
	public long uno;		// 고유 ID
	public int pos;		// 측정 위치
	public int when;		// 측정 전 후
	public long idx;		// 측정 인덱스
	public String fn;		// 측정 이미지 URL
	public long regdate;	// 측정 일자
	
	public int water;		// 수분
	public int oil;		// 유분
	public int pore;		// 모공
	public double temp;	// 피부온도
	public double peha;	// 피부화학성분
	public int tone;		// 피부톤
	public int wrinkles;	// 주름
	public int base;		// 피부SPF
	public int other;		// 외부자외선

	//============================================================
	// 측정 항목별 값 return (step : 0~5)
	// - 수분/유분/모공/피부온도/피부톤/주름
	//============================================================
	public float getProp(int step)
	{
		float fData = 0.0f;
	
		// Steps outside 0 to 5 return 0. peha, base and other are never returned, and temp is
		// narrowed from double to float.
		switch(step)
		{
		case 0:
			fData = water;
			break;
		case 1:
			fData = oil;
			break;
		case 2:
			fData = pore;
			break;
		case 3:
			fData = (float)temp;
			break;
		case 4:
			fData = tone;
			break;
		case 5:
			fData = wrinkles;
			break;
		}
	
		return fData;
	}
	
	
	//============================================================
	// 측정 항목별 백분율 return (step : 0~5)
	// - 수분/유분/모공/피부온도/피부톤/주름
	//============================================================
	public float getPropPercent(int step)
	{
		// The same step picks the value and is passed on unchanged.
		return UTILS.getPercent(getProp(step),step);
	}

}
