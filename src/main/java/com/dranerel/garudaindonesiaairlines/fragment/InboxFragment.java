/*
 * Shows the user's inbox as a paged list fetched from a SOAP-style messaging service whose
 * envelopes are sent as JSON. A row can be opened with a tap or deleted by swiping it away.
 * onCreateView builds the views and asks for the first page, and the scroll listener asks for each
 * later page. getInbox fills a request template from the assets, queues it, and its callback
 * appends parsed rows to the list on the UI thread. The callback also updates hasNext and OFFSET.
 * touchListener is handed to MessageAdapter; a long enough swipe animates the row off screen, and
 * removeListItem then calls deleteMessage, which queues the delete and steps OFFSET back. The
 * list, OFFSET, hasNext and isOnProgress are shared by all of these paths.
 */
package com.dranerel.garudaindonesiaairlines.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dranerel.garudaindonesiaairlines.ContentActivity;
import com.dranerel.garudaindonesiaairlines.LoginActivity;
import com.dranerel.garudaindonesiaairlines.MessageActivity;
import com.dranerel.garudaindonesiaairlines.MessageDetailActivity;
import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.adapter.MessageAdapter;
import com.dranerel.garudaindonesiaairlines.constanta.CommonCons;
import com.dranerel.garudaindonesiaairlines.dialog.ArchDialogFragment;
import com.dranerel.garudaindonesiaairlines.mobilo.Payload;
import com.dranerel.garudaindonesiaairlines.model.MessageModel;
import com.dranerel.garudaindonesiaairlines.session.Session;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.callback.ConnectionQueueCallback;
import me.architania.archlib.connection.Connection;
import me.architania.archlib.connection.ConnectionEntity;
import me.architania.archlib.connection.ConnectionQueue;
import me.architania.archlib.tools.Assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment {
	/**
	 * Used only for its isOnline check, which gates both requests.
	 */
	private Connection conn;
	/**
	 * The spinning plane and layoutLoading form the full-screen loader for the first page; every
	 * response path that updates the list stops and hides them.
	 */
	private ImageView ivPlane;
	private Animation rotate;
	private RelativeLayout layoutLoading;
	
	private ListView ehlvMessage;
	/**
	 * The same instance is given to the adapter, so rows appear only after notifyDataSetChanged.
	 * Adds and removals happen on the UI thread, and row views must carry their index here as an
	 * Integer tag for touchListener.
	 */
	private List<MessageModel> list;
	private MessageAdapter adapter;
	private Session session;
	
	/**
	 * Page size sent as "limit". OFFSET moves forward by this amount after a response reports
	 * more rows, and back by one for each deleted row, so the two must stay in step.
	 */
	private int LIMIT = 20;
	/**
	 * Example with totalRow 45: requests go out at offset 0, 20 and 40, and the third response
	 * sets hasNext false because 45 is not greater than 60.
	 */
	private int OFFSET = 0;
	/**
	 * Screen width in pixels; WIDTH/4 is the swipe distance that deletes a row, e.g. 180 on a
	 * 720-pixel screen, and WIDTH is also how far the slide-out animation travels.
	 */
	private int WIDTH = 0;
	/**
	 * Set from totalRow after each parsed response; onScroll loads more only while this is true.
	 */
	private boolean hasNext = false;
	/**
	 * True from just before a page request is built until its callback finishes, so that the
	 * repeated onScroll calls cannot queue the same page twice.
	 */
	private boolean isOnProgress = false;
	/**
	 * Footer row shown only while a later page (not the first) is loading.
	 */
	private View loading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,	Bundle savedInstanceState) {
		conn = new Connection(getActivity());
		session = new Session(getActivity());
		
		// get the screen size
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Display.getSize exists only from API 13; on older platforms the NoSuchMethodError is
		// caught and the older getWidth and getHeight are used instead.
		try {
		  display.getSize(size);
		} catch (NoSuchMethodError e) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		WIDTH = size.x;
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_inbox, container, false);
		
		// set animation rotate
		ivPlane = (ImageView)view.findViewById(R.id.iv_plane); 
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		// Keeps spinning until the first page's callback clears the animation.
		ivPlane.startAnimation(rotate);
		
		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);
		
		LinearLayout layoutSent = (LinearLayout) view.findViewById(R.id.layoutSent);
		layoutSent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears every back-stack entry before switching, so moving between Inbox and Sent
				// does not pile up entries.
				getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// Requires container to be a FrameLayout, otherwise the cast throws.
				ft.replace(((FrameLayout)container).getId(), new SentFragment());
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		/* initialize the message list */
		list = new ArrayList<MessageModel>();
		// touchListener is a field initializer, so it is already set when onCreateView runs.
		adapter = new MessageAdapter(getActivity(), list, touchListener);

		ehlvMessage = (ListView) view.findViewById(R.id.ehlvMessage);
		ehlvMessage.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The loading footer sits at position list.size(), so clicks on it are ignored
				// here.
				if (position >= list.size()) return;
				Intent in = new Intent(getActivity(), MessageDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("subject", list.get(position).getSubject());
				bundle.putString("message", list.get(position).getMessage());
				bundle.putString("postboxId", list.get(position).getPostBoxId());
				in.putExtras(bundle);
				startActivity(in);
			}
		});
		
		ehlvMessage.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (isOnProgress == false && hasNext == true) {
					// totalItemCount includes the footer; e.g. 20 messages plus the footer give
					// 21, so with firstVisibleItem 12 and visibleItemCount 9 the footer is on
					// screen and the next page is requested.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if(lastInScreen == totalItemCount){
						// OFFSET has already been moved forward by the previous response's page
						// check.
						getInbox(LIMIT, OFFSET, false);
					}
				}
			}
		});

		// Fields survive when the fragment's view is rebuilt, so paging restarts from the first
		// row here.
		OFFSET = 0;
		// isFirst makes the callback clear the list before adding rows and use the full-screen
		// loader instead of the footer.
		getInbox(LIMIT, OFFSET, true);
		
		// The static flag is cleared, and any exception from it is swallowed.
		try{ContentActivity.isHome = false;} catch(Exception e){};

		loading = inflater.inflate(R.layout.loading, null, false);
		// Added before setAdapter, which ListView requires on platforms before API 19.
		ehlvMessage.addFooterView(loading);
		
		ehlvMessage.setAdapter(adapter);
		return view;
	}
	
	/** When we touch view in listview we get there **/
	OnTouchListener touchListener = new OnTouchListener() {
		// One listener instance serves every row, so this gesture state is shared and is reset on
		// each DOWN and after each UP or CANCEL.
		private int padding        = 0;
		private int initialx       = 0;
		private int currentx       = 0;
		private boolean left       = true;
		private long lastDownTime  = 0;
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				padding        = 0;
				initialx       = (int) event.getX();
				currentx       = (int) event.getX();
				lastDownTime   = event.getDownTime();
			}
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				currentx  = (int) event.getX();
				// Signed drag distance: positive when dragging right, negative when dragging left.
				padding   = (currentx - initialx);
				if(currentx > initialx)
					left  = false;
				else
					left  = true;
			}
			if(event.getAction() == MotionEvent.ACTION_UP ||
			   event.getAction() == MotionEvent.ACTION_CANCEL) {
				/* get listview id */
				final int id = (Integer) v.getTag();
				// This counts as a tap only if there was no movement and the finger was lifted;
				// otherwise it is treated as a swipe or ignored.
				if(padding == 0 && event.getAction() == MotionEvent.ACTION_UP) {
					// Marks the message seen only in the local list; no request is sent for it.
					list.get(id).setHasBeenSeen(true);
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}

					Intent in = new Intent(getActivity(), MessageDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("subject", list.get(id).getSubject());
					bundle.putString("message", list.get(id).getMessage());
					bundle.putString("postboxId", list.get(id).getPostBoxId());
					in.putExtras(bundle);
					startActivity(in);
				}
				// A drag of more than a quarter of the width in either direction deletes the row.
				// With WIDTH 720, padding 200 deletes the row, while -150 does not (150 < 180),
				// and the row snaps back when padding is reset to 0.
				if(padding > 0) {
					if( WIDTH/4 < padding )
						removeListItem(v, id, padding, left);
				} else {
					if( WIDTH/4 < padding*-1)
						removeListItem(v, id, padding, left);
				}
				padding      = 0;
				initialx     = 0;
				currentx     = 0;
			}
			// Shifts the row content by the drag distance so it follows the finger; after UP or
			// CANCEL padding is 0 again, which restores the row.
			v.setPadding(padding, 0, padding * -1, 0);
			// Returning true consumes DOWN, so the rest of the gesture keeps arriving at this
			// listener.
			return true;
		}
	};
	
	/** if user want to delete is list item is effect animate **/ 
	protected void removeListItem(View rowView, final int positon, int x, boolean left) {
		// Slides from the current drag offset x to a full screen width off the side the user
		// dragged toward.
		Animation anim = null;
		if( left )
			anim = new TranslateAnimation(x, WIDTH * -1, 0, 0);
		else
			anim = new TranslateAnimation(x, WIDTH, 0, 0);

		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				// The id is read before the removal, because removing shifts every later row down
				// by one index.
				deleteMessage(list.get(positon).getPostBoxId());/* Delete Inbox */
				list.remove(positon);/* remove event from listview */
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});	
				}
			}
		});
		rowView.startAnimation(anim);
	}
	
	/** Delete a single message by its postbox id.
	 */
	private void deleteMessage(String postBoxId){
		// When offline nothing is sent, but the caller still removes the row from the list.
		if(conn.isOnline()){
			try{
				String loadJsonDeleteMessage = Assets.readFromAssets(getActivity(), "json/deleteMessage.json");
				JSONObject test = new JSONObject(loadJsonDeleteMessage);

				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				// The username value is built from the session's "ticketNumber" entry, with "" as
				// the default.
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject mesdeleteMessage = soapenvBody.getJSONObject("mes:deleteMessage");
				mesdeleteMessage.put("postboxId", Payload.createJSON("$", postBoxId));
				soapenvBody.put("mes:deleteMessage", mesdeleteMessage);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.messaging.example:8443/ffp-smile-default/1.0.0/MessagingService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				// The delete response is ignored, so a failed delete is not reported.
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, byte[] response) { }
				});

				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
				// One fewer row now exists before the next page, so the offset steps back by one;
				// e.g. 40 becomes 39, so the row that moves into index 39 is not skipped. This
				// happens once the request is queued, without waiting for a reply, and never goes
				// below 0.
				if (OFFSET > 0) OFFSET--;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/** Get current messages list.
	 */
	private void getInbox(final int limitInt, final int offsetInt, final boolean isFirst){
		if(conn.isOnline()){
			try{
				// Set before the request is built. The callback is the only place that resets it.
				isOnProgress = true;
				if (isFirst == false) { loading2(); }
				String loadJsonListMessage = Assets.readFromAssets(getActivity(), "json/listMessage.json");
				JSONObject test = new JSONObject(loadJsonListMessage);
				
				JSONObject soapenvEnvelope = test.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put("wsse:Username", Payload.createJSON("$", session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);
				JSONObject soapenvBody = soapenvEnvelope.getJSONObject("soapenv:Body");
				JSONObject meslistMessage = soapenvBody.getJSONObject("mes:listMessage");
				// Limit and offset are sent as decimal strings.
				meslistMessage.put("limit", Payload.createJSON("$", limitInt+""));
				meslistMessage.put("offset", Payload.createJSON("$", offsetInt+""));
				soapenvBody.put("mes:listMessage", meslistMessage);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				test.put("soapenv:Envelope", soapenvEnvelope);
				
				ConnectionEntity ce = new ConnectionEntity(Connection.POST, "https://api.messaging.example:8443/ffp-smile-default/1.0.0/MessagingService", test.toString());
				ce.setHeaders(CommonCons.getBadgerJSONHeader());
				ce.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int returnCode, final byte[] response) {
						if (isFirst == false) { done2(); }
						// A return code of -1 is treated as a failed call, and the raw response
						// text is shown in a dialog.
						if(returnCode == -1){
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ivPlane.clearAnimation();
										layoutLoading.setVisibility(View.GONE);
										new ArchDialogFragment(getActivity(), new String(response)).show(
												getFragmentManager(), "ArchDialog");
									}
								});
							}
						} else{
							// Posted before any of the row adds, so the old rows are cleared
							// first.
							if (isFirst && getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										list.clear();
										adapter.notifyDataSetChanged();
									}
								});
							}
							String res = new String(response);
							try {
								JSONObject data = new JSONObject(res);
								// A fault in the reply sends the user to LoginActivity with type
								// 1, clearing the activities above it.
								if (data.has("faultcode")) {
									Intent in = new Intent(getActivity(), LoginActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("type", 1);
									in.putExtras(bundle);
									in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(in);
								} else {
									try {
										JSONObject listMessageResponse = data.getJSONObject("listMessageResponse");
										JSONObject postboxListResult = listMessageResponse.getJSONObject("postboxListResult");
										JSONArray listPostboxs = postboxListResult.getJSONArray("listPostboxs");
										for(int i = 0; i < listPostboxs.length(); i++){
											JSONObject obj = listPostboxs.getJSONObject(i);
											MessageModel mm = new MessageModel();
											mm.setSubject(obj.getString("subject"));
											mm.setCustomerId(obj.getString("customerId"));
											// A missing "message" field is stored as an empty
											// string.
											try{ mm.setMessage(obj.getString("message")); }catch(Exception e){ mm.setMessage(""); }
											mm.setPostBoxId(obj.getString("postboxId"));
											JSONObject sendDate = obj.getJSONObject("sendDate");
											mm.setSendDate(sendDate.getString("dateText"));
											// Only the string "false", in any letter case, marks a
											// message unread; any other value marks it seen.
											if(obj.getString("hasBeenSeen").equalsIgnoreCase("false")) {
												mm.setHasBeenSeen(false);
											} else {
												mm.setHasBeenSeen(true);
											}
											if (getActivity() != null) {
												final MessageModel model = mm;
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Posted to the UI thread because the adapter reads
														// this list.
														list.add(model);
													}
												});
											}
										}
										JSONObject page = postboxListResult.getJSONObject("page");
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										// The check uses the offset sent with this request, but
										// moves the shared OFFSET forward by one page.
										if (totalRow > offsetInt + limitInt) {
											hasNext = true;
											OFFSET = OFFSET + LIMIT;
										} else {
											hasNext = false;
										}
									} catch (JSONException e) {
										// a single message comes as an object instead of an array
										JSONObject listMessageResponse = data.getJSONObject("listMessageResponse");
										JSONObject postboxListResult = listMessageResponse.getJSONObject("postboxListResult");
										JSONObject obj = postboxListResult.getJSONObject("listPostboxs");
										MessageModel mm = new MessageModel();
										mm.setSubject(obj.getString("subject"));
										mm.setCustomerId(obj.getString("customerId"));
										try{ mm.setMessage(obj.getString("message")); }catch(Exception e2){ mm.setMessage(""); }
										mm.setPostBoxId(obj.getString("postboxId"));
										JSONObject sendDate = obj.getJSONObject("sendDate");
										mm.setSendDate(sendDate.getString("dateText"));
										if(obj.getString("hasBeenSeen").equalsIgnoreCase("false")) {
											mm.setHasBeenSeen(false);
										} else {
											mm.setHasBeenSeen(true);
										}
										if (getActivity() != null) {
											final MessageModel model = mm;
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													list.add(model);
												}
											});
										}
										JSONObject page = postboxListResult.getJSONObject("page");
										int totalRow = Integer.parseInt(page.getString("totalRow"));
										if (totalRow > offsetInt + limitInt) {
											hasNext = true;
											OFFSET = OFFSET + LIMIT;
										} else {
											hasNext = false;
										}
									}
									
									// Runs for the first page and for later pages alike, so the
									// full-screen loader is always hidden after a parsed reply.
									if (getActivity() != null)
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												adapter.notifyDataSetChanged();
												ivPlane.clearAnimation();
												layoutLoading.setVisibility(View.GONE);
											}
										});
								}
							} catch( Exception e) {
								// Any parse failure still refreshes the list and hides the loader,
								// keeping whatever rows were added before the failure.
								e.printStackTrace();
								if (getActivity() != null)
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
											ivPlane.clearAnimation();
											layoutLoading.setVisibility(View.GONE);
										}
									});
							}
						}
						// Cleared after every reply, including failures and faults, which lets
						// scrolling request pages again.
						isOnProgress = false;
	            	}
	            });
				ConnectionQueue cq = ConnectionQueue.getInstance();
				cq.addConnection(ce);
			}catch(Exception e){
				e.printStackTrace();
			}
		} else {
			// The tag check stops a second offline dialog being stacked on one already showing.
			if (getFragmentManager().findFragmentByTag("ArchDialog") == null) {
				new ArchDialogFragment(getActivity(), "This device is not connect to the internet. Please check your internet connectivity").show(
						getFragmentManager(), "ArchDialog");
			}
		}
	}
	
	/**
	 * Shows the footer on the UI thread; the null check covers a callback that arrives after the
	 * fragment is detached.
	 */
	private void loading2(){
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					loading.setVisibility(View.VISIBLE);
				}
			});
	}
	
	/**
	 * Hides the footer; it is called at the start of each later-page callback.
	 */
	private void done2(){
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					loading.setVisibility(View.GONE);
				}
			});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The screen name comes from the inbox string resource.
		String screenName = getActivity().getResources().getString(R.string.inbox);
		
		// Get an Analytics tracker
		EasyTracker easyTracker = EasyTracker.getInstance((MessageActivity)getActivity());
		// This screen name value will remain set on the tracker and sent with
		// hits until it is set to a new value or to null.
		easyTracker.set(Fields.SCREEN_NAME, screenName);
		// Send a screen view.
		easyTracker.send(MapBuilder.createAppView().build());
	}
}
