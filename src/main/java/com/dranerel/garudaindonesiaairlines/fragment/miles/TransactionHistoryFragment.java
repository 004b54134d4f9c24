/*
 * Shows a member's miles transactions for a date range, fetched page by page from an account
 * service whose SOAP-style request is built as JSON. onCreateView fills the date fields with the
 * first of the current month and today, wires the date pickers, the show button and a scroll
 * listener, and sends the first request. getTransactionHistory fills a JSON template from assets
 * with the username token, dates, limit and offset, and queues it. Its callback parses
 * transactions into the shared list, advances OFFSET and sets hasNext. loading/done drive the
 * full-screen loader for a fresh search, loading2/done2 the list footer for later pages, and
 * done/done2 clear isOnProgress so scrolling can request the next page.
 */
package com.dranerel.garudaindonesiaairlines.fragment.miles;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MilesActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.TransactionAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.TransactionModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryFragment extends Fragment {

	private ListView						lvTrx;
	private TransactionAdapter				adapter;
	/**
	 * Backing list shared with the adapter; a fresh search clears it, each page appends to it, and
	 * the adapter is then notified on the UI thread.
	 */
	private List<TransactionModel>	list;
	private ImageView						btnShow;
	private Animation						rotate;
	private ImageView						ivPlane;
	private RelativeLayout					layoutLoading;
	private EditText						etFrom;
	private EditText						etTo;
	private Session							session;
	private Connection						conn;
	private LayoutInflater					inflater;
	/**
	 * Page size sent as "limit". OFFSET is the first row of the next page; the show button resets
	 * it to 0 and each response that reports more rows advances it by LIMIT.
	 */
	private int								LIMIT	= 20;
	private int								OFFSET	= 0;
	/**
	 * hasNext comes from the response's totalRow. isOnProgress is set when a request starts and
	 * cleared in done()/done2(). The scroll listener fetches only while hasNext is true and
	 * isOnProgress is false.
	 */
	private boolean							hasNext	= false;
	private boolean							isOnProgress = false;
	/**
	 * Transaction types whose awardMiles get a leading minus sign; any other type keeps the value
	 * as the service sends it.
	 */
	private List<String>					trxType	= new ArrayList<String>();
	/**
	 * Footer row under the list, visible only while a further page loads.
	 */
	private View							loading;

	/**
	 * Builds the screen, then starts the first request for the current month.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared first so that creating the view again does not add the three types a second
		// time.
		trxType.clear();
		trxType.add("SPENDING");
		trxType.add("EARNING_CORRECTION");
		trxType.add("EXPIRATION");

		this.inflater = inflater;
		conn = new Connection(getActivity());
		session = new Session(getActivity());

		View view = inflater.inflate(R.layout.fragment_transaction_history, container, false);

		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);

		etFrom = (EditText) view.findViewById(R.id.etFrom);
		etTo = (EditText) view.findViewById(R.id.etTo);
		lvTrx = (ListView) view.findViewById(R.id.lvTrx);
		btnShow = (ImageView) view.findViewById(R.id.btnShow);

		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added. The strings are day-month-year without
		// padding; for example, day 5 of month index 2 gives "5-3-" followed by the year.
		String from = "01-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.YEAR);
		String to = c.get(Calendar.DAY_OF_MONTH)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.YEAR);

		etFrom.setText(from);
		etTo.setText(to);

		// The cast assumes the host is MilesActivity; any exception is swallowed so a focus change
		// cannot crash the screen.
		etFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					((MilesActivity) getActivity()).hideKeyboard(etFrom);
				} catch (Exception e) {
				}
			}
		});
		// Clicking opens dateDialog, which writes the chosen date back into this same field.
		etFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateDialog(etFrom);
			}
		});
		etTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		etTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateDialog(etTo);
			}
		});

		list = new ArrayList<TransactionModel>();
		adapter = new TransactionAdapter(getActivity(), list);
		// Restarts paging from offset 0 with isFirst true, which clears the list and shows the
		// full-screen loader.
		btnShow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String dateStart = etFrom.getText().toString().trim();
				String dateEnd = etTo.getText().toString().trim();
				OFFSET = 0;
				getTransactionHistory(dateStart, dateEnd, LIMIT, OFFSET, true);
			}
		});
		lvTrx.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount also counts the loading footer, so the condition holds once the
				// footer row scrolls into view.
				if (!isOnProgress && hasNext) {
					// load the next page once the last item is visible
					if (firstVisibleItem + visibleItemCount == totalItemCount)
					{
						String dateStart = etFrom.getText().toString().trim();
						String dateEnd = etTo.getText().toString().trim();
						// Uses the OFFSET already advanced by the previous response and whatever
						// dates the fields hold now.
						getTransactionHistory(dateStart, dateEnd, LIMIT, OFFSET, false);
					}
				}
			}
		});
		// The first request uses the default range and is sent before the footer and adapter are
		// attached; its results arrive later through the callback.
		getTransactionHistory(from, to, LIMIT, OFFSET, true);
		// addFooterView is called before setAdapter, which older Android versions require. The
		// footer is then hidden until a later page loads.
		loading = inflater.inflate(R.layout.loading, null, false);
		lvTrx.addFooterView(loading);
		lvTrx.setAdapter(adapter);
		loading.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Shows a date picker seeded from the field's text and writes the pick back as zero-padded
	 * day-month-year.
	 */
	private void dateDialog(final EditText editText) {

		View view = inflater.inflate(R.layout.date_picker, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		// Blocking descendant focus keeps the keyboard from opening on the picker's inner fields.
		datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		Button pick = (Button) view.findViewById(R.id.pick_date_button);

		Calendar c = Calendar.getInstance();
		String exist = editText.getText().toString().trim();

		try {
			// When the field is empty, the year added here is removed again, so the picker starts
			// at today.
			c.add(Calendar.YEAR, 1);

			if (exist.equals("")) {
				c.add(Calendar.YEAR, -1);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				datePicker.init(year, month, day, null);
			} else {
				// Expects day-month-year and converts the month to zero-based. Text that does not
				// split into three numbers throws; the catch only prints it, and the picker keeps
				// its default date.
				String[] split = exist.split("-");
				int year = Integer.parseInt(split[2]);
				int month = Integer.parseInt(split[1]) - 1;
				int day = Integer.parseInt(split[0]);
				datePicker.init(year, month, day, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final AlertDialog ad = new AlertDialog.Builder(getActivity()).setView(view)
				.setInverseBackgroundForced(true).show();

		// The picker's zero-based month is converted back and both parts are padded, so day 5 with
		// picker month 2 becomes "05-03-" followed by the year.
		pick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();
				String day = Integer.toString(datePicker.getDayOfMonth());
				String month = Integer.toString(datePicker.getMonth() + 1);
				String year = Integer.toString(datePicker.getYear());

				if (day.length() == 1) {
					day = "0" + day;
				}
				if (month.length() == 1) {
					month = "0" + month;
				}

				String d = day + "-" + month + "-" + year;
				editText.setText(d);
			}
		});
	}

	/**
	 * Sends one page request for the range. isFirst chooses between a fresh search, which replaces
	 * the list, and appending a page. When offline, it shows a dialog unless one tagged
	 * "ArchDialog" is already showing, and it leaves isOnProgress unchanged.
	 */
	private void getTransactionHistory(final String dateStart, final String dateEnd, final int limitInt,
			final int offsetInt, final boolean isFirst) {

		if (conn.isOnline()) {
			try {
				// Set before queueing, so scroll events during an outstanding request do not send
				// a second one.
				isOnProgress = true;
				// A fresh search empties the list and notifies the adapter, so old rows disappear
				// before the full loader shows.
				if (isFirst) {
					list.clear();
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
					loading();
				} else {
					loading2();
				}
				// Only the fields set below change; the rest of the envelope stays as the template
				// file has it.
				String content = Assets.readFromAssets(getActivity(), "json/listAccountStatementByDate.json");

				JSONObject test = new JSONObject(content);
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The username token is the session's "ticketNumber" value, or an empty string if
				// none is stored. Every value goes through Payload.createJSON under the key "$".
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));

				// These puts store the same objects that were read out, so the nesting keeps the
				// template's shape.
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);

				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject acclistAccountStatementFilterByDate = soapenvBody.getJSONObject("acc:listAccountStatementFilterByDate");

				String day,month,year;
				// Each date is split on "-" as day, month and year. A one-digit day or month is
				// padded, so the default "5-3-" plus a year becomes day "05" and month "03". Fewer
				// than three parts throws, and the outer catch resets the loading state.
				String[] splits = dateStart.split("-");
				day = splits[0];
				month = splits[1];
				year = splits[2];

				if (day.length() <= 1)
					day = "0" + day;

				if (month.length() <= 1)
					month = "0" + month;

				JSONObject dateFrom = new JSONObject();
				dateFrom.put("day", Payload.createJSON("$", day));
				dateFrom.put("month", Payload.createJSON("$", month));
				dateFrom.put("year", Payload.createJSON("$", year));

				splits = dateEnd.split("-");
				day = splits[0];
				month = splits[1];
				year = splits[2];

				if (day.length() <= 1)
					day = "0" + day;

				if (month.length() <= 1)
					month = "0" + month;

				JSONObject dateUntil = new JSONObject();
				dateUntil.put("day", Payload.createJSON("$", day));
				dateUntil.put("month", Payload.createJSON("$", month));
				dateUntil.put("year", Payload.createJSON("$", year));

				// Limit and offset are sent as strings.
				acclistAccountStatementFilterByDate.put("limit", Payload.createJSON("$", String.valueOf(limitInt)));
				acclistAccountStatementFilterByDate.put("offset", Payload.createJSON("$", String.valueOf(offsetInt)));

				acclistAccountStatementFilterByDate.put("dateFrom", dateFrom);
				acclistAccountStatementFilterByDate.put("dateUntil", dateUntil);

				soapenvBody.put("acc:listAccountStatementFilterByDate", acclistAccountStatementFilterByDate);

				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);

				// The POST is queued through ConnectionQueue, and the callback below handles its
				// reply.
				ConnectionEntity ce = new ConnectionEntity(Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/AccountService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					public void processResponse(int returnCode, final byte[] response) {
						// The flag is cleared in done()/done2() on the UI thread, after OFFSET has
						// moved, so the scroll listener only starts the next page then. This callback is
						// not assumed to run on the UI thread, which is why every view change is
						// posted with runOnUiThread.
						// A return code of -1 is treated as a failed call, and the raw response
						// bytes are shown as the dialog text.
						if (returnCode == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										if (isFirst)
											done();
										else
											done2();

										ArchDialogFragment ad = new ArchDialogFragment(getActivity(), new String(response));
										ad.show(getFragmentManager(), "ArchDialog");
									}
								});
							}
						} else {

							// The response bytes are decoded with the platform default charset.
							String res = new String(response);

							try {
								JSONObject data = new JSONObject(res);
								// A top-level faultcode sends the user to LoginActivity with extra
								// "type" set to 1. The flags clear the current task.
								if (data.has("faultcode")) {
									Intent intent = new Intent(getActivity(), LoginActivity.class);
									Bundle extras = new Bundle();
									extras.putInt("type", 1);
									intent.putExtras(extras);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									try {
										JSONObject listAccountStatementFilterByDateResponse = data
												.getJSONObject("listAccountStatementFilterByDateResponse");

										JSONObject statement = listAccountStatementFilterByDateResponse.getJSONObject("statement");
										JSONArray listTransaction = statement.getJSONArray("listTransaction");

										// Each array element becomes a TransactionModel, with its
										// date joined as day-month-year exactly as the response
										// gives the parts.
										for (int i = 0; i < listTransaction.length(); i++) {
											JSONObject obj = listTransaction.getJSONObject(i);

											TransactionModel trx = new TransactionModel();

											// For example, an awardMiles of "500" on a SPENDING
											// entry is stored as "-500".
											if(trxType.contains(obj.getString("transactionType"))) {
												trx.setAwardMiles("-"+obj.getString("awardMiles"));
											} else {
												trx.setAwardMiles(obj.getString("awardMiles"));
											}

											trx.setId(obj.getString("transactionId"));
											trx.setStatement(obj.getString("statement"));
											trx.setTierFrequency(obj.getString("tierFrequency"));
											trx.setTierMiles(obj.getString("tierMiles"));
											trx.setTransactionType(obj.getString("transactionType"));

											JSONObject trxDate = obj.getJSONObject("transactionDate");
											String date = trxDate.getString("day") + "-" + trxDate.getString("month") + "-"
													+ trxDate.getString("year");

											trx.setDate(date);
											// The adapter's list changes on the UI thread, before its notify runs there.
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													list.add(trx);
												}
											});
										}

										JSONObject page = statement.getJSONObject("page");
										// The test uses the offsetInt parameter but advances the
										// OFFSET field. With totalRow 45 and limit 20: at offset
										// 20, 45 > 40, so hasNext is true and OFFSET becomes 40;
										// at offset 40, 45 > 60 fails, so hasNext is false.
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										if (totalRow > offsetInt + limitInt) {
											hasNext = true;
											OFFSET = OFFSET + LIMIT;
										} else {
											hasNext = false;
										}
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													adapter.notifyDataSetChanged();
												}
											});
										}
										if (isFirst)
											done();
										else
											done2();
									} catch (JSONException e) {
										// a single transaction comes back as an object instead of an array
										JSONObject listAccountStatementFilterByDateResponse = data
												.getJSONObject("listAccountStatementFilterByDateResponse");

										JSONObject statement = listAccountStatementFilterByDateResponse.getJSONObject("statement");
										JSONObject listTransaction = statement.getJSONObject("listTransaction");

										TransactionModel trx = new TransactionModel();

										if(trxType.contains(listTransaction.getString("transactionType"))) {
											trx.setAwardMiles("-"+listTransaction.getString("awardMiles"));
										} else {
											trx.setAwardMiles(listTransaction.getString("awardMiles"));
										}
										trx.setId(listTransaction.getString("transactionId"));
										trx.setStatement(listTransaction.getString("statement"));
										trx.setTierFrequency(listTransaction.getString("tierFrequency"));
										trx.setTierMiles(listTransaction.getString("tierMiles"));
										trx.setTransactionType(listTransaction.getString("transactionType"));

										JSONObject trxDate = listTransaction.getJSONObject("transactionDate");
										String date = trxDate.getString("day") + "-" + trxDate.getString("month") + "-"
												+ trxDate.getString("year");

										trx.setDate(date);
										// The adapter's list changes on the UI thread, before its notify runs there.
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												list.add(trx);
											}
										});

										// Same paging rule as the array path.
										JSONObject page = statement.getJSONObject("page");
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										if (totalRow > offsetInt + limitInt) {
											hasNext = true;
											OFFSET = OFFSET + LIMIT;
										} else {
											hasNext = false;
										}
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													adapter.notifyDataSetChanged();
												}
											});
										}
										if (isFirst)
											done();
										else
											done2();
									}
								}
							} catch (Exception e) {
								// Any parse failure keeps the rows added so far, refreshes the
								// adapter and resets the loading state so the controls are enabled
								// again.
								e.printStackTrace();
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}
								if (isFirst)
									done();
								else
									done2();
							}
						}
					}
				});
				// The method returns right after queueing; the loaders stay up until the callback
				// calls done() or done2().
				ConnectionQueue.getInstance().addConnection(ce);
			} catch (Exception e) {
				// Failures while building the request, such as a malformed date or an unreadable
				// asset, still reset the loading state.
				e.printStackTrace();
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
				if (isFirst)
					done();
				else
					done2();
			}
		} else if (getFragmentManager().findFragmentByTag("ArchDialog") == null) {
			ArchDialogFragment ad = new ArchDialogFragment(getActivity(),
					"This device is not connect to the internet. Please check your internet connectivity");
			ad.show(getFragmentManager(), "ArchDialog");
		}
	}
	
	/**
	 * Footer loader for later pages. It disables the date fields and the button so the range
	 * cannot change in the middle of paging.
	 */
	private void loading2()
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					loading.setVisibility(View.VISIBLE);
					etFrom.setEnabled(false);
					etTo.setEnabled(false);
					btnShow.setEnabled(false);
				}
			});
		}
	}
	
	/**
	 * Clears isOnProgress on the UI thread, in the same step that hides the footer, so the next
	 * page request can follow.
	 */
	private void done2()
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					isOnProgress = false;
					loading.setVisibility(View.GONE);
					etFrom.setEnabled(true);
					etTo.setEnabled(true);
					btnShow.setEnabled(true);
				}
			});
		}
	}
	
	
	/**
	 * Full-screen loader with the rotating plane, used for a fresh search.
	 */
	private void loading()
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					ivPlane.startAnimation(rotate);
					layoutLoading.setVisibility(View.VISIBLE);
					etFrom.setEnabled(false);
					etTo.setEnabled(false);
					btnShow.setEnabled(false);
				}
			});
		}
	}

	/**
	 * Counterpart of loading(): stops the animation, hides the overlay, clears isOnProgress and
	 * enables the inputs again.
	 */
	private void done()
	{
		if(getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					isOnProgress = false;
					ivPlane.clearAnimation();
					layoutLoading.setVisibility(View.GONE);
					etFrom.setEnabled(true);
					etTo.setEnabled(true);
					btnShow.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * Each time the fragment starts, it reports a screen view to Google Analytics through
	 * EasyTracker, named from a string resource.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String screenName = getActivity().getResources().getString(R.string.redemption_history);
		
		EasyTracker easyTracker = EasyTracker.getInstance((MilesActivity)getActivity());
		easyTracker.set(Fields.SCREEN_NAME, screenName);
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
