/*
 * Sends server requests and routes their replies back to the UI. Each request method wraps its Ask
 * object in a matching adaptor, gives it the internal mHandler as its reply target, and starts it.
 * Replies arrive in ServerRequestHandler, which picks a BookManagerProc method by the message's
 * what code. That method posts a UI event to whatever handler setUIHandler last stored. The UI
 * handler is read when a reply is handled, not when the request is made, so a screen that calls
 * resetUIHandler before a reply arrives gets no event for it.
 */
package com.brilalor.ginie.http;

import android.os.Handler;
import android.os.Message;

import com.brilalor.ginie.http.adapter.AnalysisListAdaptor;
import com.brilalor.ginie.http.adapter.CateListAdaptor;
import com.brilalor.ginie.http.adapter.GetInfoAdaptor;
import com.brilalor.ginie.http.adapter.GoodListAdaptor;
import com.brilalor.ginie.http.adapter.LoginAdaptor;
import com.brilalor.ginie.http.adapter.PolicyAdaptor;
import com.brilalor.ginie.http.adapter.RegAdaptor;
import com.brilalor.ginie.http.adapter.RegTroubleAdaptor;
import com.brilalor.ginie.http.adapter.SettingAdaptor;
import com.brilalor.ginie.http.adapter.TroubleAlbumListAdaptor;
import com.brilalor.ginie.http.adapter.TroubleListAdaptor;
import com.brilalor.ginie.model.AnalysisListAsk;
import com.brilalor.ginie.model.CateListAsk;
import com.brilalor.ginie.model.GetInfoAsk;
import com.brilalor.ginie.model.GoodListAsk;
import com.brilalor.ginie.model.LoginAsk;
import com.brilalor.ginie.model.PolicyAsk;
import com.brilalor.ginie.model.RegAsk;
import com.brilalor.ginie.model.RegTroubleAsk;
import com.brilalor.ginie.model.SettingAsk;
import com.brilalor.ginie.model.TroubleAlbumListAsk;
import com.brilalor.ginie.model.TroubleListAsk;

public class BookManager {
	
	/**
	 * Created lazily by getInstance and never cleared in this class, so every caller shares the
	 * same UI handler slot and reply handler.
	 */
	private static BookManager			mInstanceSingleton = null;
	/**
	 * Holds one receiver at a time: setting a new handler replaces the previous one, so replies to
	 * earlier requests are delivered to the newest handler.
	 */
	private Handler						mUIHandler = null;
	/**
	 * Built with the no-argument Handler constructor when the singleton is created, so it binds to
	 * the Looper of the thread that first calls getInstance. That thread must have a Looper, and
	 * every reply is dispatched on it.
	 */
	private Handler		                mHandler = new ServerRequestHandler();
	
	/**
	 * 싱글톤 방식의 BookManager
	 */
	public static BookManager getInstance() {
		if (mInstanceSingleton == null) {
			mInstanceSingleton = new BookManager();
		}
		return mInstanceSingleton;
	}
	
	/**
	 * 서버 응답을 UI에 전달할 Handler를 설정한다.
	 * 
	 * @param aHandler
	 */
	public void setUIHandler(Handler aHandler) {
		this.mUIHandler = aHandler;
	}
	
	/**
	 * UI Handler를 해제한다.
	 */
	public void resetUIHandler() {
		this.mUIHandler = null;
	}
	
	/**
	 * Every request method has this shape: the adaptor receives the request, mHandler as the place
	 * to deliver its reply, and the redraw flag, which this class passes through without reading.
	 */
	public void requestLogin(LoginAsk ask, boolean bRedrawUI) {
		LoginAdaptor adaptor = new LoginAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestSetting(SettingAsk ask, boolean bRedrawUI) {
		SettingAdaptor adaptor = new SettingAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestReg(RegAsk ask, boolean bRedrawUI) {
		RegAdaptor adaptor = new RegAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestGetInfo(GetInfoAsk ask, boolean bRedrawUI) {
		GetInfoAdaptor adaptor = new GetInfoAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestPolicy(PolicyAsk ask, boolean bRedrawUI) {
		PolicyAdaptor adaptor = new PolicyAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestGoodList(GoodListAsk ask, boolean bRedrawUI) {
		GoodListAdaptor adaptor = new GoodListAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestAnalysisList(AnalysisListAsk ask, boolean bRedrawUI) {
		AnalysisListAdaptor adaptor = new AnalysisListAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestCateList(CateListAsk ask, boolean bRedrawUI) {
		CateListAdaptor adaptor = new CateListAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestTroubleList(TroubleListAsk ask, boolean bRedrawUI) {
		TroubleListAdaptor adaptor = new TroubleListAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestRegTrouble(RegTroubleAsk ask, boolean bRedrawUI) {
		RegTroubleAdaptor adaptor = new RegTroubleAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	public void requestTroubleAlbumList(TroubleAlbumListAsk ask, boolean bRedrawUI) {
		TroubleAlbumListAdaptor adaptor = new TroubleAlbumListAdaptor(ask, mHandler, bRedrawUI);
		adaptor.start();
	}
	
	/**
	 * Matches msg.what against the Ask message codes, so a reply with what 1000 (LoginAsk) goes to
	 * loginProc. Codes that match no branch, including the Rep codes such as 1001, are dropped
	 * silently, as is a null message.
	 */
	private class ServerRequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg != null) {
				
				if(msg.what == DispatchCode.LoginAsk.getMessageCode()) {
					
					// A fresh BookManagerProc per message captures the current UI handler and this
					// message, and nothing is kept between replies.
					new BookManagerProc(mUIHandler, msg).loginProc();
				
				} else if(msg.what == DispatchCode.RegAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).regProc();
				
				} else if(msg.what == DispatchCode.SettingAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).settingProc();
				
				} else if(msg.what == DispatchCode.GetInfoAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).getInfoProc();
					
				} else if(msg.what == DispatchCode.PolicyAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).getPolicyProc();
					
				} else if(msg.what == DispatchCode.GoodListAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).getGoodListProc();
					
				} else if(msg.what == DispatchCode.AnalysisListAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).analysisListProc();
					
				} else if(msg.what == DispatchCode.CateListAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).cateListProc();
					
				} else if(msg.what == DispatchCode.TroubleListAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).troubleListProc();
					
				} else if(msg.what == DispatchCode.RegTroubleAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).regTroubleProc();
					
				} else if(msg.what == DispatchCode.TroubleAlbumListAsk.getMessageCode()){
					
					new BookManagerProc(mUIHandler, msg).troubleAlbumListProc();
					
				}
			}
		}
	}
}
