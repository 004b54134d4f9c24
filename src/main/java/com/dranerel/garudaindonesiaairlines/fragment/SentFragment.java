/*
 * Shows the user's sent messages as a paged list that grows as the user scrolls, where a tap opens
 * a row and a horizontal swipe deletes it. getSent fills a request template from assets with the
 * session ticket number, limit and offset, queues it, and its callback parses rows into list and
 * advances OFFSET. onScroll calls it again while hasNext is true and isOnProgress is false. A
 * swipe past a quarter of the screen width runs removeListItem, whose animation end calls
 * deleteMessage, which queues the delete request and pulls OFFSET back by one.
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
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

public class SentFragment extends Fragment {
	/**
	 * Backs the adapter; rows are read by position from the click and touch handlers, so its order
	 * must match the rows shown.
	 */
	private List<MessageModel> list;

	private MessageAdapter adapter;
	private ListView ehlvMessage;

	private ImageView ivPlane;
	private Animation rotate;
	private RelativeLayout layoutLoading;

	/**
	 * Page size sent as limit on every getSent call.
	 */
	private int LIMIT = 20;
	/**
	 * Offset of the next page to request: raised by LIMIT after a page that has more rows behind
	 * it, and lowered by one per deleted message.
	 */
	private int OFFSET = 0;

	/**
	 * Screen width in pixels, used both for the swipe threshold and as the distance the removal
	 * animation travels.
	 */
	private int WIDTH = 0;

	/**
	 * Set by the page callback when totalRow exceeds offset plus limit; onScroll loads more only
	 * while it is true.
	 */
	private boolean hasNext = false;
	/**
	 * Set just before a request is queued and cleared at the end of its callback, so scrolling
	 * cannot start a second page load while one is pending.
	 */
	private boolean isOnProgress = false;

	private Session session;
	private Connection conn;
	private View loading;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		conn = new Connection(getActivity());
		session = new Session(getActivity());

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// getSize fills the point when the method exists; otherwise the older getWidth and
		// getHeight calls supply the same size.
		try {
			display.getSize(size); // if api <= 12, exception occurr!!!
		} catch (NoSuchMethodError ignore) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		int width = size.x;
		WIDTH = width;

		View view = inflater.inflate(R.layout.fragment_sent, container, false);

		ivPlane = (ImageView) view.findViewById(R.id.iv_plane);
		rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		ivPlane.startAnimation(rotate);

		layoutLoading = (RelativeLayout) view.findViewById(R.id.layoutLoading);

		LinearLayout layoutInbox = (LinearLayout) view
				.findViewById(R.id.layoutInbox);
		layoutInbox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the whole back stack first, so switching to the inbox does not leave a
				// chain of inbox and sent entries to go back through.
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				// The container passed to onCreateView must be a FrameLayout, because its id is
				// used as the target of the replace.
				transaction.replace(((FrameLayout) container).getId(), new InboxFragment());
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		list = new ArrayList<MessageModel>();
		adapter = new MessageAdapter(getActivity(), list, touchListener);
		ehlvMessage = (ListView) view.findViewById(R.id.ehlvMessage);
		ehlvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer loading view sits at position list.size(), so a click on it falls
				// outside the list and is ignored.
				if (position >= list.size()) {
					return;
				}
				Intent i = new Intent(getActivity(), MessageDetailActivity.class);
				Bundle b = new Bundle();
				b.putString("subject", list.get(position).getSubject());
				b.putString("message", list.get(position).getMessage());
				b.putString("postboxId", list.get(position).getPostBoxId());
				i.putExtras(b);
				startActivity(i);
			}
		});

		ehlvMessage
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						if (isOnProgress) {
							return;
						}

						// Footer rows count in totalItemCount. Example: 20 messages plus the
						// footer make 21, and with the first visible row at 12 and 9 rows shown
						// the sum is 21, so the next page is requested.
						if (hasNext) {
							int lastItem = firstVisibleItem + visibleItemCount;
							if (lastItem == totalItemCount) {
								getSent(LIMIT, OFFSET, false);
							}
						}
					}
				});

		// Added as a footer before setAdapter; loading2 and done2 toggle its visibility around
		// follow-up page loads.
		loading = inflater.inflate(R.layout.loading, null, false);
		ehlvMessage.addFooterView(loading);
		ehlvMessage.setAdapter(adapter);

		// The first load passes isFirst true, so the footer spinner is not shown and the callback
		// clears list before adding rows.
		getSent(LIMIT, OFFSET, true);

		try {
			ContentActivity.isHome = false;
		} catch (Exception e) {

		}

		return view;
	}

	/**
	 * Tracks one gesture per row: initialx is where the finger went down, padding is the
	 * horizontal distance moved, and left records the direction of the latest move for the removal
	 * animation.
	 */
	OnTouchListener touchListener = new OnTouchListener() {
		private int padding = 0;
		private int initialx = 0;
		private int currentx = 0;
		private boolean left = true;
		private long lastDownTime = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				initialx = (int) event.getX();
				padding = 0;
				currentx = (int) event.getX();
				lastDownTime = event.getDownTime();
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				currentx = (int) event.getX();
				// Positive padding means the finger moved right and negative means it moved left.
				padding = (int) (currentx - initialx);

				if (currentx > initialx) {
					left = false;
				} else {
					left = true;
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// The row view's tag is read as its Integer position in list.
				final int position = (Integer) v.getTag();
				// A tap counts only with no horizontal movement and a lift (ACTION_UP).
				if (padding == 0 && event.getAction() == MotionEvent.ACTION_UP) {
					list.get(position).setHasBeenSeen(true);

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}

					Intent i = new Intent(getActivity(), MessageDetailActivity.class);
					Bundle b = new Bundle();
					b.putString("subject", list.get(position).getSubject());
					b.putString("message", list.get(position).getMessage());
					b.putString("postboxId",
							list.get(position).getPostBoxId());
					i.putExtras(b);
					startActivity(i);
				}
				// The swipe must travel farther than a quarter of the width in either direction.
				// Example: with WIDTH 1080 the limit is 270, so padding 300 or -300 removes the
				// row and 200 lets it spring back.
				if (padding > 0) {
					if (WIDTH / 4 < padding) {
						removeListItem(v, position, padding, left);
					}
				} else {
					if (WIDTH / 4 < (padding * -1)) {
						removeListItem(v, position, padding, left);
					}
				}

				// Resetting here makes the setPadding below return the row to its resting place
				// when no removal happened.
				padding = 0;
				initialx = 0;
				currentx = 0;
			}
			// Equal and opposite left and right padding slide the row's content sideways by
			// padding without changing its width.
			v.setPadding(padding, 0, (padding * -1), 0);
			// Returning true consumes every event, which is what makes this listener receive the
			// MOVE and UP events of the same gesture.
			return true;
		}

	};

	/**
	 * Slides the row from its current offset x off the screen edge in the swipe direction over 300
	 * ms, and only when the animation ends deletes the message and drops it from list.
	 */
	protected void removeListItem(View rowView, final int positon, int x,
			boolean left) {
		Animation anim;
		if (left) { // to left anim
			anim = new TranslateAnimation(x, WIDTH * -1, 0, 0);
		} else { // to right anim
			anim = new TranslateAnimation(x, WIDTH, 0, 0);
		}
		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The postbox id is read before list.remove, while positon still points at the
				// swiped message.
				deleteMessage(list.get(positon).getPostBoxId());
				list.remove(positon);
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

	/**
	 * Builds the delete request from the json/deleteMessage.json template, inserting the session
	 * ticket number as username and the postbox id, and queues it with a callback that ignores the
	 * reply. When offline it does nothing, though the caller has already removed the row.
	 */
	private void deleteMessage(String postBoxId) {
		if (conn.isOnline()) {
			try {
				String json = Assets.readFromAssets(getActivity(),
						"json/deleteMessage.json");
				JSONObject jsonObject = new JSONObject(json);

				JSONObject soapenvEnvelope = jsonObject.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope
						.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader
						.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity
						.getJSONObject("wsse:UsernameToken");
				// Each value is wrapped through Payload.createJSON under the "$" key, matching how
				// the request body encodes text values.
				wsseUsernameToken.put(
						"wsse:Username",
						Payload.createJSON("$",
								session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);

				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject mesdeleteMessage = soapenvBody
						.getJSONObject("mes:deleteMessage");
				mesdeleteMessage.put("postboxId",
						Payload.createJSON("$", postBoxId));
				soapenvBody.put("mes:deleteMessage", mesdeleteMessage);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				jsonObject.put("soapenv:Envelope", soapenvEnvelope);

				ConnectionEntity entity = new ConnectionEntity(
						Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/MessagingService",
						jsonObject.toString());

				entity.setHeaders(CommonCons.getBadgerJSONHeader());
				entity.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int status, byte[] response) {
					}
				});

				ConnectionQueue queue = ConnectionQueue.getInstance();
				queue.addConnection(entity);
				// One row less on the server means the next page starts one row earlier; the check
				// keeps OFFSET from going below zero.
				if (OFFSET > 0) {
					OFFSET--;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests one page of sent messages and hands the reply to the queued callback. When offline
	 * it shows a connection dialog instead, unless one tagged ArchDialog is already showing.
	 */
	private void getSent(final int limitInt, final int offsetInt,
			final boolean isFirst) {
		if (conn.isOnline()) {
			try {
				if (!isFirst) {
					loading2();
				}

				isOnProgress = true;

				String json = Assets.readFromAssets(getActivity(),
						"json/listSentMessage.json");
				JSONObject jsonObject = new JSONObject(json);

				JSONObject soapenvEnvelope = jsonObject
						.getJSONObject("soapenv:Envelope");
				JSONObject soapenvHeader = soapenvEnvelope
						.getJSONObject("soapenv:Header");
				JSONObject wsseSecurity = soapenvHeader
						.getJSONObject("wsse:Security");
				JSONObject wsseUsernameToken = wsseSecurity
						.getJSONObject("wsse:UsernameToken");
				wsseUsernameToken.put(
						"wsse:Username",
						Payload.createJSON("$",
								session.getSessionString("ticketNumber", "")));
				wsseSecurity.put("wsse:UsernameToken", wsseUsernameToken);
				soapenvHeader.put("wsse:Security", wsseSecurity);
				soapenvEnvelope.put("soapenv:Header", soapenvHeader);

				JSONObject soapenvBody = soapenvEnvelope
						.getJSONObject("soapenv:Body");
				JSONObject meslistMessage = soapenvBody
						.getJSONObject("mes:listSentMessage");
				// Limit and offset are sent as strings, built by concatenating with an empty
				// string.
				meslistMessage.put("limit",
						Payload.createJSON("$", "" + limitInt));
				meslistMessage.put("offset",
						Payload.createJSON("$", "" + offsetInt));
				soapenvBody.put("mes:listSentMessage", meslistMessage);
				soapenvEnvelope.put("soapenv:Body", soapenvBody);
				jsonObject.put("soapenv:Envelope", soapenvEnvelope);

				ConnectionEntity entity = new ConnectionEntity(
						Connection.POST,
						"https://api.example:8443/ffp-smile-default/1.0.0/MessagingService",
						jsonObject.toString());

				entity.setHeaders(CommonCons.getBadgerJSONHeader());
				entity.setCallback(new ConnectionQueueCallback() {
					@Override
					public void processResponse(int status, final byte[] response) {
						if (!isFirst) {
							done2();
						}

						// A status of -1 is treated as a failed connection: the spinner stops and
						// the response bytes are shown as text in a dialog.
						if (status == -1) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ivPlane.clearAnimation();
										layoutLoading.setVisibility(View.GONE);
										new ArchDialogFragment(getActivity(),
												new String(response))
												.show(getFragmentManager(),
														"ArchDialog");
									}
								});
							}
						} else {
							if (isFirst) {
								// Cleared only on the first load, so scrolling pages append to
								// rows already shown.
								list.clear();
								if (getActivity() != null) {
									getActivity().runOnUiThread(
											new Runnable() {
												@Override
												public void run() {
													adapter.notifyDataSetChanged();
												}
											});
								}
							}

							String res = new String(response);
							try {
								JSONObject jsonObject = new JSONObject(res);

								// A faultcode in the reply sends the user to LoginActivity with
								// type 1, clearing activities above it.
								if (jsonObject.has("faultcode")) {
									Intent intent = new Intent(getActivity(),
											LoginActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("type", 1);
									intent.putExtras(bundle);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									JSONObject listMessageResponse;
									JSONObject postboxListResult;
									JSONArray listPostboxs;
									JSONObject obj;
									JSONObject sendDate;

									MessageModel mm;

									try {
										listMessageResponse = jsonObject
												.getJSONObject("listSentMessageResponse");
										postboxListResult = listMessageResponse
												.getJSONObject("postboxListResult");
										listPostboxs = postboxListResult
												.getJSONArray("listPostboxs");

										for (int i = 0; i < listPostboxs
												.length(); i++) {
											obj = listPostboxs.getJSONObject(i);
											mm = new MessageModel();
											mm.setSubject(obj
													.getString("subject"));
											mm.setCustomerId(obj
													.getString("customerId"));
											try {
												mm.setMessage(obj
														.getString("message"));
											} catch (Exception ignore) {
												mm.setMessage("");
											}
											mm.setPostBoxId(obj
													.getString("postboxId"));
											sendDate = obj
													.getJSONObject("sendDate");
											mm.setSendDate(sendDate
													.getString("dateText"));

											// Any value other than "false", ignoring case, marks
											// the message as seen.
											if (obj.getString("hasBeenSeen")
													.equalsIgnoreCase("false")) {
												mm.setHasBeenSeen(false);
											} else {
												mm.setHasBeenSeen(true);
											}

											if (getActivity() != null) {
												final MessageModel model = mm;
												// Each add is posted to the UI thread, ahead of the
												// notify posted after the loop, so the adapter sees
												// the new rows together.
												getActivity().runOnUiThread(
														new Runnable() {
															@Override
															public void run() {
																list.add(model);
															}
														});
											}
										}

										if (getActivity() != null) {
											getActivity().runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															adapter.notifyDataSetChanged();
														}
													});
										}

										JSONObject page = postboxListResult
												.getJSONObject("page");
										int totalRow = Integer.parseInt(page
												.getString("totalRow"));
										// Example: totalRow 45 with limit 20 gives offsets 0, 20
										// and 40; after the page at 40, 45 is not above 60, so
										// hasNext turns false and paging stops.
										if (totalRow > (offsetInt + limitInt)) {
											hasNext = true;
											OFFSET += LIMIT;
										} else {
											hasNext = false;
										}
									} catch (JSONException e) {
										// a single entry comes as an object instead of an array
										listMessageResponse = jsonObject
												.getJSONObject("listSentMessageResponse");
										// This branch reads listPostboxs as one object and parses
										// a single message the same way as the loop above.
										postboxListResult = listMessageResponse
												.getJSONObject("postboxListResult");
										obj = postboxListResult
												.getJSONObject("listPostboxs");

										mm = new MessageModel();
										mm.setSubject(obj.getString("subject"));
										mm.setCustomerId(obj
												.getString("customerId"));
										try {
											mm.setMessage(obj
													.getString("message"));
										} catch (Exception ignore) {
											mm.setMessage("");
										}
										mm.setPostBoxId(obj
												.getString("postboxId"));
										sendDate = obj
												.getJSONObject("sendDate");
										mm.setSendDate(sendDate
												.getString("dateText"));

										if (obj.getString("hasBeenSeen")
												.equalsIgnoreCase("false")) {
											mm.setHasBeenSeen(false);
										} else {
											mm.setHasBeenSeen(true);
										}

										if (getActivity() != null) {
											final MessageModel model = mm;
											getActivity().runOnUiThread(
													new Runnable() {
														@Override
														public void run() {
															list.add(model);
															adapter.notifyDataSetChanged();
														}
													});
										}

										JSONObject page = postboxListResult
												.getJSONObject("page");
										int totalRow = Integer.parseInt(page
												.getString("totalRow"));
										if (totalRow > (offsetInt + limitInt)) {
											hasNext = true;
											OFFSET += LIMIT;
										} else {
											hasNext = false;
										}
									}

									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														adapter.notifyDataSetChanged();
														ivPlane.clearAnimation();
														layoutLoading
																.setVisibility(View.GONE);
													}
												});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
											ivPlane.clearAnimation();
											layoutLoading
													.setVisibility(View.GONE);
										}
									});
								}
							}
						}
						// Cleared after every response path, including the error and fault ones,
						// so the next scroll can load again.
						isOnProgress = false;
					}
				});
				ConnectionQueue queue = ConnectionQueue.getInstance();
				queue.addConnection(entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Checking the tag keeps repeated scroll events from stacking several offline dialogs.
			if (getFragmentManager().findFragmentByTag("ArchDialog") == null) {
				new ArchDialogFragment(
						getActivity(),
						"This device is not connect to the internet. Please check your internet connectivity")
						.show(getFragmentManager(), "ArchDialog");
			}
		}
	}

	/**
	 * Shows the footer spinner on the UI thread; used only for follow-up pages, not the first
	 * load.
	 */
	private void loading2() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loading.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Hides the footer spinner again when a follow-up page reply arrives, before the reply is
	 * parsed.
	 */
	private void done2() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loading.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onStart() {
        super.onStart();

        // Reports a screen view named by the sent string each time the fragment starts, which
        // assumes the host activity is a MessageActivity.
        String nameTemp = getActivity().getResources().getString(R.string.sent);
        EasyTracker easyTracker = EasyTracker.getInstance((MessageActivity) getActivity());
        easyTracker.set("&cd", nameTemp);
        easyTracker.send(MapBuilder.createAppView().build());
	}
}
