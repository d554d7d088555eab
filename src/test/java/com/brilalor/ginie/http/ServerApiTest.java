package com.brilalor.ginie.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilalor.ginie.MainApplication;
import com.brilalor.ginie.model.CateListAsk;
import com.brilalor.ginie.model.CateListRep;
import com.brilalor.ginie.model.GetInfoAsk;
import com.brilalor.ginie.model.GetInfoRep;
import com.brilalor.ginie.model.LoginAsk;
import com.brilalor.ginie.model.LoginRep;
import com.brilalor.ginie.model.MsgBody;
import com.brilalor.ginie.model.PolicyAsk;
import com.brilalor.ginie.model.PolicyRep;
import com.brilalor.ginie.model.RegAsk;
import com.brilalor.ginie.model.RegRep;
import com.brilalor.ginie.model.SettingAsk;
import com.brilalor.ginie.model.SettingRep;
import com.brilalor.ginie.util.CateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.brilalor.ginie.Drive.serverDown;
import static com.brilalor.ginie.Drive.startServer;
import static com.brilalor.ginie.Drive.stopServer;
import static com.brilalor.ginie.Drive.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The member server requests, sent through BookManager and its adaptors as the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
	private final List<Message> replies = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		startServer("1.0");
		MainApplication.getBookManager().setUIHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(Message.obtain(msg));
			}
		});
	}

	@After
	public void tearDown() {
		stopServer();
	}

	private MsgBody reply(int event) {
		waitUntil("a reply", () -> !replies.isEmpty());
		Message msg = replies.remove(0);
		assertEquals(event, msg.what);
		return (MsgBody) msg.obj;
	}

	private RegRep join(String id, String passwd) {
		RegAsk ask = new RegAsk();
		ask.setType(0);
		ask.setId(id);
		ask.setPasswd(passwd);
		ask.setPhone("01011112222");
		ask.setSex("1");
		ask.setBirthday("1990-3-7");
		ask.setQuerystring();
		MainApplication.getBookManager().requestReg(ask, true);
		return (RegRep) reply(EventCode.EVENT_REG_SUCCESS);
	}

	private LoginRep login(String id, String passwd) {
		LoginAsk ask = new LoginAsk();
		ask.setId(id);
		ask.setPasswd(passwd);
		ask.setPushid("");
		ask.setQuerystring();
		MainApplication.getBookManager().requestLogin(ask, true);
		return (LoginRep) reply(EventCode.EVENT_LOGIN_SUCCESS);
	}

	@Test
	public void registrationThenSignIn() {
		RegRep reg = join("mina@example.com", "abc123");
		assertEquals("Y", reg.getCode());

		LoginRep login = login("mina@example.com", "abc123");
		assertEquals("Y", login.getCode());
		assertEquals(reg.getUno(), login.getUno());

		RegRep again = join("mina@example.com", "other1");
		assertEquals("N", again.getCode());
		assertTrue(again.getErrormsg().length() > 0);
	}

	@Test
	public void signInWithWrongPasswordIsRefused() {
		join("mina@example.com", "abc123");
		assertEquals("N", login("mina@example.com", "abc124").getCode());
		assertEquals("N", login("nobody@example.com", "abc123").getCode());
	}

	@Test
	public void memberChangeShowsInMemberView() {
		String uno = join("mina@example.com", "abc123").getUno();

		SettingAsk push = new SettingAsk();
		push.setType(1);
		push.setUno(uno);
		push.setIsnewpush("0");
		push.setQuerystring();
		MainApplication.getBookManager().requestSetting(push, true);
		assertEquals("Y", ((SettingRep) reply(EventCode.EVENT_SETTING_SUCCESS)).getCode());

		SettingAsk profile = new SettingAsk();
		profile.setType(3);
		profile.setUno(uno);
		profile.setBirth("1985-12-1");
		profile.setSex("0");
		profile.setQuerystring();
		MainApplication.getBookManager().requestSetting(profile, true);
		assertEquals("Y", ((SettingRep) reply(EventCode.EVENT_SETTING_SUCCESS)).getCode());

		GetInfoAsk view = new GetInfoAsk();
		view.setUno(uno);
		view.setQuerystring();
		MainApplication.getBookManager().requestGetInfo(view, true);
		GetInfoRep info = (GetInfoRep) reply(EventCode.EVENT_GETINFO_SUCCESS);
		assertEquals("Y", info.getCode());
		assertEquals("mina@example.com", info.getUid());
		assertEquals("1985-12-1", info.getBirth());
		assertEquals("0", info.getSex());
		assertEquals("1", info.getIsuppush());
		assertEquals("0", info.getIsnewpush());
		assertEquals("1", info.getIseventpush());
	}

	@Test
	public void policyTexts() {
		PolicyAsk ask = new PolicyAsk();
		ask.setQuerystring();
		MainApplication.getBookManager().requestPolicy(ask, true);
		PolicyRep rep = (PolicyRep) reply(EventCode.EVENT_POLICY_SUCCESS);
		assertTrue(rep.getPolicy().contains("Terms of use"));
		assertTrue(rep.getPerson().contains("Personal information"));
	}

	@Test
	public void categoryListCarriesLatestVersion() {
		CateListAsk ask = new CateListAsk();
		ask.setmT("troublecate");
		ask.setQuerystring();
		MainApplication.getBookManager().requestCateList(ask, true);
		CateListRep rep = (CateListRep) reply(EventCode.EVENT_CATELIST_SUCCESS);

		List<CateInfo> list = new ArrayList<>();
		assertTrue(rep.xmlParserList(list));
		assertEquals(11, list.size());
		assertEquals("Acne", list.get(0).name);
		assertEquals(10, list.get(10).idx);
		assertEquals("1.0", rep.getLastVer());
		assertEquals("127.0.0.1/ginie.apk", rep.getDownURL());
	}

	@Test
	public void noServerGivesServerError() throws Exception {
		serverDown();
		LoginAsk ask = new LoginAsk();
		ask.setId("mina@example.com");
		ask.setPasswd("abc123");
		ask.setQuerystring();
		MainApplication.getBookManager().requestLogin(ask, true);
		assertEquals(null, reply(EventCode.EVENT_LOGIN_SERVER_ERROR));
	}
}
