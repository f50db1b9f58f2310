/*
 * A profile screen with four slots shown as radio buttons. On attach it labels each slot from its
 * name store, then checks either the stored active profile or the first slot that has a savegame.
 * Checking a slot whose tag is "-" opens the create-profile dialog. Checking any other slot saves
 * it as active, sums that slot's savegame records and shows the score, time and solved counts.
 * Rename and delete go through dialogs on Main, using Main's static request fields, and the static
 * mProfileName carries the name from getProfileData to setProfileData.
 */
package com.hg.infecct.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hg.infecct.Main;
import com.hg.infecct.conf.Config;
import com.hg.infecct.R;
import com.hg.infecct.game.GameData;
import com.hg.infecct.menu.Menu;
import com.hg.infecct.util.Util;

import java.io.DataInputStream;
import java.io.IOException;

public class ProfileView extends BaseLayout implements RadioGroup.OnCheckedChangeListener
{

	public ProfileView(Context context)
	{
		super(context);

	}

	public ProfileView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// The "+"/"-" tags set here decide whether onCheckedChanged opens the create dialog or
		// shows stats, so they must be set before any slot is checked.
		checkRecordStores();

		setPreferredFocusItem(findViewById(R.id.buttonprofile1));

		RadioGroup group = (RadioGroup) findViewById(R.id.profile_list);
		// The listener is attached before the selection below, so checking a slot fires
		// onCheckedChanged and fills in the stats straight away.
		group.setOnCheckedChangeListener(this);

		if (!selectActiveProfile())
		{
			selectFirstAvailableProfile();
		}

	}

	public void dispatchDraw(Canvas c)
	{
		try
		{
			super.dispatchDraw(c);
			// Menu.changeRootView runs after every draw; any exception from drawing or from that
			// call is swallowed.
			Menu.changeRootView();
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Expects data as built by getProfileData: [0] summed score, [1] summed time in milliseconds,
	 * [2] count of solved records.
	 */
	public void setProfileData(int profile, long[] data, String name)
	{
		setProfileLayout(View.VISIBLE);

		TextView scoreView = (TextView) findViewById(R.id.texttotalscore);
		scoreView.setText(String.valueOf(data[0]));

		TextView solvedView = (TextView) findViewById(R.id.textsolved);
		solvedView.setText(String.valueOf(data[2]));

		TextView unsolvedView = (TextView) findViewById(R.id.textunsolved);
		// Unsolved is the global challenge count minus this profile's solved records.
		unsolvedView.setText(String.valueOf(GameData.challenge_count - data[2]));

		TextView totalView = (TextView) findViewById(R.id.texttotal);
		totalView.setText(String.valueOf(GameData.challenge_count));

		// Formats the time as h:mm:ss. For example, 3,725,000 ms gives totalSecs 3725, totalMins
		// 62, secs 5 and totalHours 1, then mins 62 % 60 = 2, giving "1:02:05".
		int totalSecs = (int) (data[1] / 1000);
		int totalMins = totalSecs / 60;
		int secs = totalSecs % 60;
		int totalHours = totalMins / 60;
		int hours = 0;
		int mins = 0;

		if (totalHours > 0)
		{
			hours = totalHours;
			// Since totalMins is below 60*(hours+1), which is at most 120*hours, this modulo
			// equals totalMins - 60*hours; for example 130 % 120 = 10 when hours is 2.
			mins = totalMins % (60 * hours);
		}
		else
		{
			mins = totalMins;

		}

		// Hours are not padded, but minutes and seconds are padded to two digits.
		String time = hours + ":";
		if (mins < 10)
		{
			time += "0";
		}

		time += mins + ":";

		if (secs < 10)
		{
			time += "0";
		}

		time += secs;

		TextView timeView = (TextView) findViewById(R.id.texttotaltime);
		timeView.setText(time);

		TextView nameTextView = (TextView) findViewById(R.id.name);
		nameTextView.setText(name);
	}

	/**
	 * Maps the slot's button id to its savegame store and sums every record in it. It also sets
	 * mProfileName from the button's label; name is used only in the log message.
	 */
	public long[] getProfileData(int profile, String name)
	{
		// rms 6 7 8 9 hold the game status of each profile

		int RSToRead = 0;
		switch (profile)
		{

			case R.id.buttonprofile1:
				RSToRead = Config.RS_SAVEGAME_01;
				break;
			case R.id.buttonprofile2:
				RSToRead = Config.RS_SAVEGAME_02;
				break;
			case R.id.buttonprofile3:
				RSToRead = Config.RS_SAVEGAME_03;
				break;
			case R.id.buttonprofile4:
				RSToRead = Config.RS_SAVEGAME_04;
				break;
		}
		long[] ret = new long[3];
		DataInputStream dis = Util.readRecordStore(RSToRead);
		try
		{

			// Each record is an int score, a long time, a solved-flag byte where 1 means solved,
			// then 9 skipped bytes, so 22 bytes in all. A truncated final record throws inside the
			// loop, and the sums read so far are still returned.
			while (dis.available() > 0)
			{
				ret[0] += dis.readInt();
				ret[1] += dis.readLong();
				byte b = dis.readByte();
				if (b == 1)
				{
					ret[2]++;
				}
				dis.skipBytes(9);
			}

			Button nameButton = (Button) findViewById(profile);
			mProfileName = (String) nameButton.getText();
		}
		catch (IOException ex)
		{
			Log.e("ProfileScreen", "getProfileData(" + profile + ", " + name
					+ ")", ex);
		}
		return ret;
	}

	/**
	 * Static and shared between instances. It holds the label of the slot last read by the
	 * instance getProfileData.
	 */
	public static String mProfileName;
	/**
	 * Parses the same record layout as the instance version but touches no views, so it needs no
	 * ProfileView.
	 */
	public static long[] getProfileData(int profile)
	{
		// rms 6 7 8 9 hold the game status of each profile

		int RSToRead = 0;
		switch (profile)
		{

			case R.id.buttonprofile1:
				RSToRead = Config.RS_SAVEGAME_01;
				break;
			case R.id.buttonprofile2:
				RSToRead = Config.RS_SAVEGAME_02;
				break;
			case R.id.buttonprofile3:
				RSToRead = Config.RS_SAVEGAME_03;
				break;
			case R.id.buttonprofile4:
				RSToRead = Config.RS_SAVEGAME_04;
				break;
		}
		long[] ret = new long[3];
		DataInputStream dis = Util.readRecordStore(RSToRead);
		try
		{

			while (dis.available() > 0)
			{
				ret[0] += dis.readInt();
				ret[1] += dis.readLong();
				byte b = dis.readByte();
				if (b == 1)
				{
					ret[2]++;
				}
				dis.skipBytes(9);
			}
		}
		catch (IOException ex)
		{
			Log.e("ProfileScreen", "getProfileData(" + profile + ")", ex);
		}
		return ret;
	}

	/**
	 * Repeats the same steps for slots 1 to 4. If a slot's name store exists, its label becomes
	 * the stored name and its tag "+"; otherwise the label is a dashed placeholder and the tag
	 * "-".
	 */
	public void checkRecordStores()
	{

		if (Util.doesRecordStoreExist(Config.RS_PROFILE_NAME_01))
		{
			DataInputStream dis = Util
					.readRecordStore(Config.RS_PROFILE_NAME_01);
			try
			{

				// The first 4 bytes of the name store are skipped. The remaining bytes are decoded
				// with the platform default charset as the name.
				dis.skip(4);
				byte[] b = new byte[dis.available()];
				dis.read(b);
				dis.close();
				((TextView) findViewById(R.id.buttonprofile1))
						.setText(new String(b));
				((TextView) findViewById(R.id.buttonprofile1)).setTag("+");
			}
			catch (IOException ex)
			{
				Log.e("ProfileScreen", "checkRecordStores()", ex);
			}

		}
		else
		{
			((TextView) findViewById(R.id.buttonprofile1))
					.setText("-----------");
			((TextView) findViewById(R.id.buttonprofile1)).setTag("-");
		}

		if (Util.doesRecordStoreExist(Config.RS_PROFILE_NAME_02))
		{
			DataInputStream dis = Util
					.readRecordStore(Config.RS_PROFILE_NAME_02);
			try
			{

				dis.skip(4);
				byte[] b = new byte[dis.available()];
				dis.read(b);
				dis.close();
				((TextView) findViewById(R.id.buttonprofile2))
						.setText(new String(b));
				((TextView) findViewById(R.id.buttonprofile2)).setTag("+");
			}
			catch (IOException ex)
			{
				Log.e("ProfileScreen", "checkRecordStores()", ex);
			}

		}
		else
		{
			((TextView) findViewById(R.id.buttonprofile2))
					.setText("-----------");
			((TextView) findViewById(R.id.buttonprofile2)).setTag("-");
		}

		if (Util.doesRecordStoreExist(Config.RS_PROFILE_NAME_03))
		{
			DataInputStream dis = Util
					.readRecordStore(Config.RS_PROFILE_NAME_03);
			try
			{

				dis.skip(4);
				byte[] b = new byte[dis.available()];
				dis.read(b);
				dis.close();
				((TextView) findViewById(R.id.buttonprofile3))
						.setText(new String(b));
				((TextView) findViewById(R.id.buttonprofile3)).setTag("+");
			}
			catch (IOException ex)
			{
				Log.e("ProfileScreen", "checkRecordStores()", ex);
			}

		}
		else
		{
			((TextView) findViewById(R.id.buttonprofile3))
					.setText("-----------");
			((TextView) findViewById(R.id.buttonprofile3)).setTag("-");
		}

		if (Util.doesRecordStoreExist(Config.RS_PROFILE_NAME_04))
		{
			DataInputStream dis = Util
					.readRecordStore(Config.RS_PROFILE_NAME_04);
			try
			{
				dis.skip(4);

				byte[] b = new byte[dis.available()];
				dis.read(b);
				dis.close();
				((TextView) findViewById(R.id.buttonprofile4))
						.setText(new String(b));
				((TextView) findViewById(R.id.buttonprofile4)).setTag("+");
			}
			catch (IOException ex)
			{
				Log.e("ProfileScreen", "checkRecordStores()", ex);
			}

		}
		else
		{
			((TextView) findViewById(R.id.buttonprofile4))
					.setText("-----------");
			((TextView) findViewById(R.id.buttonprofile4)).setTag("-");
		}
	}

	/**
	 * Does nothing unless an active-profile store exists. It clears the selection, resets the
	 * active slot's button to the empty placeholder, then deletes that slot's route, savegame and
	 * name stores and the active-profile store.
	 */
	public void deleteProfile()
	{

		try
		{
			if (Util.doesRecordStoreExist(Config.RS_ACTIVE_PROFILE))
			{
				RadioGroup group = (RadioGroup) findViewById(R.id.profile_list);
				// clearCheck makes onCheckedChanged run with id -1. That finds no button, so
				// nothing happens.
				group.clearCheck();

				// The active profile is read before its store is deleted below.
				int active = Main.getActiveProfile();
				// rms 1 2 3 4 hold the profile name
				Button bt = ((Button) findViewById(active));
				bt.setTag("-");
				bt.setText("-----------");

				Main.deleteRouteRS(active);

				// rms 6 7 8 9 hold the game status of each profile
				switch (active)
				{
					case R.id.buttonprofile1:
						Util.deleteRecordStore(Config.RS_SAVEGAME_01);
						Util.deleteRecordStore(Config.RS_PROFILE_NAME_01);
						break;
					case R.id.buttonprofile2:
						Util.deleteRecordStore(Config.RS_SAVEGAME_02);
						Util.deleteRecordStore(Config.RS_PROFILE_NAME_02);
						break;
					case R.id.buttonprofile3:
						Util.deleteRecordStore(Config.RS_SAVEGAME_03);
						Util.deleteRecordStore(Config.RS_PROFILE_NAME_03);
						break;
					case R.id.buttonprofile4:
						Util.deleteRecordStore(Config.RS_SAVEGAME_04);
						Util.deleteRecordStore(Config.RS_PROFILE_NAME_04);
						break;
				}
				Util.deleteRecordStore(Config.RS_ACTIVE_PROFILE);

				// The deleted slot's savegame store is already gone, so it cannot be chosen again
				// here.
				selectFirstAvailableProfile();
			}
		}
		catch (Exception ex)
		{
			Log.e("ProfileScreen", "deleteProfile()", ex);
		}

	}

	/**
	 * @return true active profile is selected, false active profile not found
	 */
	public boolean selectActiveProfile()
	{
		boolean ret = false;
		RadioGroup group = (RadioGroup) findViewById(R.id.profile_list);
		// A positive value is taken as a slot button id. Checking it fires onCheckedChanged, which
		// loads the stats.
		int active = Main.getActiveProfile();
		if (active > 0)
		{
			ret = true;
			group.check(active);
		}
		else
		{
			group.clearCheck();
		}

		return ret;
	}

	/**
	 * Picks slots in order 1 to 4 by whether a savegame store exists, not a name store.
	 */
	public void selectFirstAvailableProfile()
	{
		int active = -1;
		if (Util.doesRecordStoreExist(Config.RS_SAVEGAME_01))
		{
			active = R.id.buttonprofile1;
		}
		else if (Util.doesRecordStoreExist(Config.RS_SAVEGAME_02))
		{
			active = R.id.buttonprofile2;
		}
		else if (Util.doesRecordStoreExist(Config.RS_SAVEGAME_03))
		{
			active = R.id.buttonprofile3;
		}
		else if (Util.doesRecordStoreExist(Config.RS_SAVEGAME_04))
		{
			active = R.id.buttonprofile4;
		}

		RadioGroup group = (RadioGroup) findViewById(R.id.profile_list);
		// With no slot found, check(-1) clears the selection and no active profile is written.
		group.check(active);

		if (active != -1)
		{
			Main.writeActiveProfile(active);
		}

	}

	public void setProfileLayout(int vis)
	{
		findViewById(R.id.textsolved).setVisibility(vis);
		findViewById(R.id.texttotal).setVisibility(vis);
		findViewById(R.id.texttotalscore).setVisibility(vis);
		findViewById(R.id.texttotaltime).setVisibility(vis);
		findViewById(R.id.textunsolved).setVisibility(vis);
		findViewById(R.id.totalscorelabel).setVisibility(vis);
		findViewById(R.id.challengelabel).setVisibility(vis);
		findViewById(R.id.solvedlabel).setVisibility(vis);
		findViewById(R.id.unsolvedlabel).setVisibility(vis);
		findViewById(R.id.totallabel).setVisibility(vis);
		findViewById(R.id.totaltimelabel).setVisibility(vis);

	}

	public void onClick(View v)
	{
		final int viewID = v.getId();

		switch (viewID)
		{

			case R.id.buttonback:
				switchToLayout(R.layout.menu_main);
				break;
			// The current name is preloaded, and profileRequestID set to the rename id lets the
			// dialog tell a rename from a new slot.
			case R.id.renameprofile:

				// Renaming uses the create-profile dialog, the same dialog that an empty slot opens.
				if (Util.doesRecordStoreExist(Config.RS_ACTIVE_PROFILE))
				{
					int active = Main.getActiveProfile();
					Main.profileRequestString = ((TextView) findViewById(active))
							.getText().toString();
					Main.profileRequestID = R.id.renameprofile;
					Main.instance.showDialog(Main.DIALOG_ID_CREATE_PROFILE);
					Log.d(getClass().getName(), "memory available "
							+ Runtime.getRuntime().freeMemory());
				}
				break;

			// Only Main's delete dialog is opened here, and nothing is removed. The dialog is
			// shown only when a positive active profile id exists.
			case R.id.deleteprofile:
				if (Main.getActiveProfile() > 0)
				{
					Main.instance.showDialog(Main.DIALOG_ID_DELETE_PROFILE);
				}
		}
	}

	/**
	 * Runs for every selection change, including programmatic check calls from this class.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		String profileName = "";
		CompoundButton button = (CompoundButton) group
				.findViewById(checkedId);

		if (button != null)
		{
			if (button.isChecked())
			{
				// The tag comes from checkRecordStores or deleteProfile.
				if (button.getTag().equals("-"))
				{
					// The create dialog gets an empty starting name and the slot id as the request
					// id.
					Main.profileRequestString = profileName;
					Main.profileRequestID = checkedId;
					Main.instance.showDialog(Main.DIALOG_ID_CREATE_PROFILE);
				}
				else
				{
					Main.writeActiveProfile(checkedId);

					profileName = new String();
					// The name passed here is empty and is used only for logging. The label shown
					// comes from mProfileName, which getProfileData sets from the button text.
					long[] profData = getProfileData(checkedId, profileName);   
					setProfileData(checkedId, profData, mProfileName);
					
					setPreferredFocusItem(button);	
					button.requestFocus();
				}
			}
		}
	}
}
