/*
 * Shows one scrolling list, either sticker sets or chats, chosen by the "type" argument, and loads
 * it on a background thread. onCreateView builds the pull-to-refresh view and the list.
 * onActivityCreated reads the type, starts the first load and subscribes to AppCenter events, and
 * onDestroy unsubscribes. getList fetches cached or remote items, cuts out a page and hands it to
 * setList on the UI thread; setList builds or extends the adapter and wires the click and scroll
 * handlers. The task field holds the last loader thread, and scrolling near the end starts the
 * next page only once that thread has finished.
 */
package anton.polstianka.vkcustomstickers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.FragmentListener;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.R;
import anton.polstianka.vkcustomstickers.SortDate;
import anton.polstianka.vkcustomstickers.StartActivity;
import anton.polstianka.vkcustomstickers.adapters.DialogsAdapter;
import anton.polstianka.vkcustomstickers.adapters.ItemsAdapter;
import anton.polstianka.vkcustomstickers.views.RecyclerListView;
import anton.polstianka.vkcustomstickers.vk.DialogObject;
import anton.polstianka.vkcustomstickers.vk.ItemObject;
import anton.polstianka.vkcustomstickers.vk.TopicObject;
import anton.polstianka.vkcustomstickers.vk.VK;
import anton.polstianka.vkcustomstickers.vk.VKExecutes;
import anton.polstianka.vkcustomstickers.vk.VKParams;
import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListFragment extends Fragment implements AppCenter.AppListener {

	private FragmentListener mListener;
	/**
	 * Holds TYPE_STICKERS or TYPE_CHATS; MainFragment only creates this fragment for pager
	 * positions 0 and 2, so no other value arrives from there.
	 */
	private int type;
	private SwipeRefreshLayout refresh;
	private RecyclerListView list;
	/**
	 * Null means the next setList builds a fresh adapter; an existing ItemsAdapter instead has
	 * sticker pages appended to it.
	 */
	private RecyclerView.Adapter adapter = null;
	public static final int TYPE_STICKERS = 0;
	public static final int TYPE_CHATS = 2;
	/**
	 * Last loader thread started by getList; stays null until the first load.
	 */
	private Thread task;
	/**
	 * Storage key for cached items, set only for the sticker type; the chat branch never reads or
	 * writes storage through it.
	 */
	private String listId;

	/**
	 * Runs on the UI thread. Chats always get a new DialogsAdapter holding every row, while
	 * sticker items are appended to an existing ItemsAdapter, so later pages grow the list instead
	 * of replacing it.
	 */
	private void setList(ArrayList items) {
		if (type == TYPE_CHATS)
			list.setAdapter(adapter = new DialogsAdapter(items));
		else {
			if (adapter instanceof ItemsAdapter)
				((ItemsAdapter)adapter).addItems(items);
			else
				list.setAdapter(adapter = new ItemsAdapter(items));
		}

		list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, final int position) {
				if (position < 0)
					return;
				try {
					if (type == TYPE_CHATS) {
						// Rows built from dialogs have no topic and open by owner id and name;
						// rows built from board topics open through openChat.
						DialogObject d = ((DialogsAdapter)list.getAdapter()).getItems().get(position);
						if (d.topicObject == null)
							openDialog(d.ownerObject.id, d.ownerObject.name);
						else
							openChat(d.topicObject);
						return;
					}
					// Opening a sticker set needs a login. Otherwise the tapped item is read, a login
					// request is sent, and that item is opened once the login succeeds.
					if (VK.getInstance().isLogin()) {
						ItemObject item = (ItemObject) ((ItemsAdapter) list.getAdapter()).getItems().get(position);
						mListener.onFragmentOpen(StickersFragment.newInstance(item));
					} else {
						// The item is read before the login screen opens, so the callback opens
						// the row that was tapped even if the adapter is replaced meanwhile.
						final ItemObject tapped = (ItemObject) ((ItemsAdapter) list.getAdapter()).getItems().get(position);
						AppCenter.getInstance().sendEvent(
								AppCenter.ACTIVITY_RESULT,
								new Intent("jes.devod.customstickers.login"),
								new AppCenter.OnActivityResult() {
									@Override
									public void onResult(Intent intent) {
										try {
											if (VK.getInstance().isLogin()) {
												mListener.onFragmentOpen(StickersFragment.newInstance(tapped));
											} else {
												// Still not logged in after the login result, so the
												// request is passed on to the host's onLogin.
												mListener.onLogin(1);
											}
										} catch (Throwable ignored) {}
									}
								}
						);
					}
				} catch (Throwable e) {
					// Any failure here, such as a cast to the other adapter type or an
					// out-of-range position, is logged, and the host's showAds is called instead
					// of opening anything.
					Log.e("ErrorClick", String.valueOf(e));
					mListener.showAds();
				}
			}
		});
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Only sticker lists load by page; chats are always loaded whole.
				if (adapter != null && type != TYPE_CHATS) {
					int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
					final int size = adapter.getItemCount();
					// Example: with 50 rows, the next page is requested once the last visible
					// position passes 40, using offset 50 so the page starts after the rows
					// already shown.
					if (last > 0 && last > (size - 10)) {
						// A page is requested only after the previous loader has finished, so a
						// burst of scroll events starts at most one load; before the first load
						// task is null and nothing is requested.
						if (task != null && task.getState() == Thread.State.TERMINATED)
							getList(false, size);
					}
				}
			}
		});
	}

	/**
	 * Does nothing when not logged in; the third argument true marks a dialog, where openChat
	 * passes false for a topic.
	 */
	private void openDialog(final int id, final String name) {
		if (VK.getInstance().isLogin())
			mListener.onFragmentOpen(ChatFragment.newInstance(id, name, true));
	}

	private void openChat(final TopicObject topic) {
		if (VK.getInstance().isLogin()) {
			mListener.onFragmentOpen(ChatFragment.newInstance(topic.id, topic.title, false));
		} else {
			// Not logged in: AppCenter is asked to run the login activity, and after a successful
			// login openChat runs again 180 ms later, checking the login state once more before
			// opening.
			AppCenter.getInstance().sendEvent(
					AppCenter.ACTIVITY_RESULT,
					new Intent("jes.devod.customstickers.login"),
					new AppCenter.OnActivityResult() {
						@Override
						public void onResult(Intent intent) {
							try {
								if (VK.getInstance().isLogin()) {
									Helper.runOnUIThread(new Runnable() {
										@Override
										public void run() {
											openChat(topic);
										}
									}, 180);
								} else {
									mListener.onLogin(1);
								}
							} catch (Throwable ignored) {}
						}
					}
			);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_LIST);
		// Matches the addObserver calls in onActivityCreated, so AppCenter no longer calls
		// into a destroyed fragment.
		AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_ADAPTER);
		AppCenter.getInstance().removeObserver(this, AppCenter.SEARCH);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance across configuration changes, so fields such as type and adapter
		// survive.
		setRetainInstance(true);
		task = null;

		try {
			// A missing argument bundle throws here and falls back to the sticker type.
			type = getArguments().getInt("type", TYPE_STICKERS);
		} catch (Throwable ignored) {
			type = TYPE_STICKERS;
		}
		if (type == TYPE_STICKERS)
			listId = "stickers";

		// First load uses isUpdate false, so cached sticker items are shown if storage has any.
		getList(false, 0);

		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_LIST);
		AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_ADAPTER);
		AppCenter.getInstance().addObserver(this, AppCenter.SEARCH);
	}

	/**
	 * isUpdate true skips the storage cache and always asks the API; offset selects which 25-item
	 * page is shown to a logged-in user. A running loader is interrupted before a new one starts.
	 */
	private void getList(final boolean isUpdate, final int offset) {
		// post lets the spinner be switched on from whatever thread calls getList.
		refresh.post(new Runnable() {
			@Override
			public void run() {
				refresh.setRefreshing(true);
			}
		});

		if (task != null && task.getState() != Thread.State.TERMINATED)
			task.interrupt();

		task = new Thread(new Runnable() {
			@Override
			public void run() {

				ArrayList items = new ArrayList();

				// A sticker load without isUpdate tries the stored list first, and a non-empty
				// cache skips the network entirely.
				if (type != TYPE_CHATS && !isUpdate) {
					items.addAll(VKStorage.getInstance().getList(listId, VKStorage.TYPE_ITEM));
					Collections.sort(items, new SortDate());
				}

				// The API is asked only when nothing came from the cache, so both an empty cache
				// and a refresh reach the network.
				if (items.size() == 0)
					try {
						switch (type) {
							case TYPE_STICKERS: {
								// Logged in: one execute call with the code from
								// VKExecutes.stickers; its items are stored under listId and the
								// stored objects are returned.
								if (VK.getInstance().isLogin()) {
									VKParams params = new VKParams("execute");
									params.put("code", VKExecutes.stickers());
									JSONArray result = VK.getInstance().api(params).getJSONArray("items");
									items.addAll(
											VKStorage.getInstance().setList(listId, result, VKStorage.TYPE_ITEM)
									);
								} else {
									// Logged out: albums with covers are fetched from three fixed
									// owners, merged into one array in that order, stored under
									// listId, and then sorted by SortDate.
									JSONArray groupAlbums;
									JSONArray albums = new JSONArray();
									VKParams params = new VKParams("photos.getAlbums");
									params.put("owner_id", -67887231);
									params.put("need_covers", 1);
									groupAlbums = VK.getInstance().api(params).getJSONArray("items");
									for (int i = 0; i < groupAlbums.length(); i++)
										albums.put(groupAlbums.getJSONObject(i));

									params = new VKParams("photos.getAlbums");
									params.put("owner_id", -125257335);
									params.put("need_covers", 1);
									groupAlbums = VK.getInstance().api(params).getJSONArray("items");
									for (int i = 0; i < groupAlbums.length(); i++)
										albums.put(groupAlbums.getJSONObject(i));

									params = new VKParams("photos.getAlbums");
									params.put("owner_id", -125496586);
									params.put("need_covers", 1);
									groupAlbums = VK.getInstance().api(params).getJSONArray("items");
									for (int i = 0; i < groupAlbums.length(); i++)
										albums.put(groupAlbums.getJSONObject(i));

									items.addAll(VKStorage.getInstance().setList(listId, albums, VKStorage.TYPE_ITEM));
								}
								Collections.sort(items, new SortDate());
								break;
							}
							case TYPE_CHATS: {
								if (VK.getInstance().isLogin()) {
									VKParams params = new VKParams("execute");
									// Group and user accounts get different execute code, and only
									// the user result is read for topics.
									if (VK.getInstance().isGroup)
										params.put("code", VKExecutes.chatsForGroup());
									else
										params.put("code", VKExecutes.chatsForUser());
									JSONObject result = VK.getInstance().api(params);
									if (!VK.getInstance().isGroup) {
										JSONArray topics = result.getJSONArray("topics");
										for (int i = 0; i < topics.length(); i++) {
											try {
												JSONObject j = topics.getJSONObject(i);
												TopicObject topic = new TopicObject(j);
												DialogObject d = new DialogObject();
												d.topicObject = topic;
												d.date = j.getInt("updated");
												// Topics are still parsed while hiddenPublicChats is
												// set, but they are not added to the list.
												if (!Application.hiddenPublicChats)
													items.add(d);
											} catch (Throwable ignored) {}
										}
									}

									JSONArray dialogs = result.getJSONArray("dialogs");
									for (int i = 0; i < dialogs.length(); i++) {
										JSONObject j = dialogs.getJSONObject(i);
										try {
											DialogObject d = new DialogObject();
											d.topicObject = null;
											d.date = j.getInt("date");
											d.ownerObject = VK.getOwner(j.getInt("peer_id"));
											d.media = j.getInt("media") == 1;
											d.body = j.getString("body");
											d.my = j.has("out") && j.getInt("out") == 1;
											// uid only serves as the last fallback for the sender;
											// for example chat_id 5 gives uid 2000000005.
											int uid;
											// chat peer ids are offset by 2000000000
											if (j.has("chat_id"))
												uid = 2000000000 + j.getInt("chat_id");
											else
												uid = j.getInt("user_id");
											// Sender is taken from from_id, then user_id, then the
											// uid computed above.
											if (j.has("from_id"))
												d.from = j.getInt("from_id");
											else
												if (j.has("user_id"))
													d.from = j.getInt("user_id");
												else
													d.from = uid;
											// An entry missing date, peer_id, media or body throws
											// before this add and is skipped, so one bad dialog
											// does not drop the rest.
											items.add(d);

										} catch (Throwable ignored) {
										}
									}

									Collections.sort(items, new SortDate());
								} else {
									// Group accounts list the board topics of one fixed group with
									// 90-character previews; these rows are not sorted.
									VKParams params = new VKParams("board.getTopics");
									params.put("group_id", 127135082);
									params.put("preview", 2);
									params.put("preview_length", 90);
									JSONArray topics = VK.getInstance().api(params).getJSONArray("items");
									for (int i = 0; i < topics.length(); i++) {
										try {
											JSONObject j = topics.getJSONObject(i);

											TopicObject topic = new TopicObject(j);
											DialogObject d = new DialogObject();
											d.topicObject = topic;
											d.date = j.getInt("updated");

											items.add(d);

										} catch (Throwable ignored) {}
									}
								}
								break;
							}
						}
					} catch (Throwable ignored) {}

				// Logged-out users and loadAllList get every item at once; otherwise a list longer
				// than 25 is cut to items offset through offset+24, so 60 items with offset 25
				// give items 25 to 49.
				ArrayList page = new ArrayList();
				if (!VK.getInstance().isLogin() || Application.loadAllList)
					page.addAll(items);
				else {
					if (items.size() > 25) {
						try {
							ArrayList sub = new ArrayList(items.subList(offset, offset + 25));
							page.addAll(sub);
						} catch (Throwable ignored) {
							page.addAll(items);
						}
					} else
						page.addAll(items);
				}

				// Results go back to the UI thread, because setList and the spinner touch views.
				Helper.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						refresh.post(new Runnable() {
							@Override
							public void run() {
								refresh.setRefreshing(false);
							}
						});
						// A first page (offset 0) replaces the rows shown, and a later page is
						// appended to them.
						if (offset == 0)
							adapter = null;
						setList(page);
					}
				});
			}
		});
		task.start();
	}

	/**
	 * The host activity must implement FragmentListener; otherwise attaching fails with a
	 * ClassCastException naming the context.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mListener = (FragmentListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " error");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.list_layout, container, false);

		refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		refresh.setColorSchemeColors(StartActivity.appColor);
		// Pull-to-refresh reloads the first page from the API, bypassing the cache.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getList(true, 0);
			}
		});

		list = (RecyclerListView) view.findViewById(R.id.list);
		list.setVerticalScrollBarEnabled(true);
		// Item and layout animations are off, and the layout manager reports no predictive
		// animations, so rows change without animation when adapters are replaced or pages
		// appended.
		list.setItemAnimator(null);
		list.setInstantClick(true);
		list.setLayoutAnimation(null);

		LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext()) {
			@Override
			public boolean supportsPredictiveItemAnimations() {
				return false;
			}
		};
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(layoutManager);

		return view;
	}

	/**
	 * The type travels in the argument bundle, which onActivityCreated reads back.
	 */
	public static ListFragment newInstance(int type) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		ListFragment fragment = new ListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * UPDATE_LIST clears the list and reloads from the API, UPDATE_ADAPTER redraws sticker rows
	 * after 240 ms, and SEARCH passes args[0] as text to whichever adapter exists, doing nothing
	 * while there is none.
	 */
	@Override
	public void onEvent(int id, Object... args) {
		if (id == AppCenter.UPDATE_LIST) {
			// Drops the adapter first, so the old rows go at once; the reload of the first page
			// then replaces them.
			adapter = null;
			setList(new ArrayList());
			getList(true, 0);
		}
		else if (id == AppCenter.UPDATE_ADAPTER && type == TYPE_STICKERS) {
			Helper.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						list.getAdapter().notifyDataSetChanged();
					} catch (Throwable ignored) {
					}
				}
			}, 240);
		}
		else if (id == AppCenter.SEARCH) {
			if (adapter instanceof ItemsAdapter)
				((ItemsAdapter) adapter).search(String.valueOf(args[0]));
			else if (adapter instanceof DialogsAdapter)
				((DialogsAdapter) adapter).search(String.valueOf(args[0]));
		}
    }
}
