/*
 * Shows the side list of places: mounted storage volumes first, then saved bookmarks from
 * BookmarkProvider, then a divider and fixed entries for bookmark management and settings, rebuilt
 * by reload on every onResume. Clicks route by bookmark type: volumes go through openVolume,
 * folders hand their BrowseState to the FileListListener, and the two fixed entries start
 * activities for a result. Removable volumes need Storage Access Framework access; a persisted
 * tree permission is reused when found, otherwise a system access intent is launched and the tree
 * returned to onActivityResult is persisted by addTreeUri before browsing. onCreate builds the
 * fixed entries reload appends, and onAttach always sets listener, using a no-op listener when the
 * host does not implement FileListListener.
 */
package jp.norrilor.brits.android.filer.ui.bookmark;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.norrilor.brits.android.filer.BookmarkActivity;
import jp.norrilor.brits.android.filer.SettingActivity;
import jp.norrilor.brits.android.filer.model.Bookmark;
import jp.norrilor.brits.android.filer.model.BrowseState;
import jp.norrilor.brits.android.filer.model.file.ContentUriResolver;
import jp.norrilor.brits.android.filer.model.file.DocumentUriResolver;
import jp.norrilor.brits.android.filer.model.file.FileEntry;
import jp.norrilor.brits.android.filer.free.R;
import jp.norrilor.brits.android.filer.service.BookmarkProvider;
import jp.norrilor.brits.android.filer.service.FileChangeObserver;
import jp.norrilor.brits.android.filer.ui.file.FileListListener;
import jp.norrilor.brits.android.filer.ui.view.list.ItemClickListener;

/**
 * ブックマークフラグメントクラス
 */
public class BookmarkFragment extends Fragment implements ItemClickListener {
	/**
	 * Each request code tells onActivityResult which launched activity is returning.
	 */
	private static final int REQUESTCODE_BOOKMARKMANAGER_ACTIVITY = 1000;
	private static final int REQUESTCODE_SETTING_ACTIVITY = 1001;
	private static final int REQUESTCODE_REQUEST_SAF = 1002;

	private BookmarkAdapter adapter;
	private FileListListener listener = null;
	/**
	 * These three entries are built once in onCreate and the same instances are appended again on
	 * every reload.
	 */
	private Bookmark bookmarkManagerItem;
	private Bookmark settingItem;
	private Bookmark dividerItem;

	/**
	 * 外部ストレージに対する永続化済みのツリーURIを取得する
	 * @param volumeId ボリュームID
	 * @return ツリーURI（存在しない場合は null）
	 */
	private Uri findPersistedUri(String volumeId) {

		Uri uri = null;

		List<UriPermission> permissions = getActivity().getContentResolver().getPersistedUriPermissions();
		for(UriPermission p : permissions){
			Uri treeUri = p.getUri();
			String docId = DocumentsContract.getTreeDocumentId(treeUri);
			// A tree counts as the volume root when its document id is the volume id plus a colon,
			// so volumeId "ABCD-1234" matches "ABCD-1234:" but not a subfolder id like
			// "ABCD-1234:DCIM"; the first match wins.
			if(docId != null && docId.equals(volumeId + ":")){
				// SDカードのURIパーミッションが存在する場合
				uri = treeUri;
				break;
			}
		}

		return uri;
	}

	/**
	 * 指定された TreeUri の READ/WRITE パーミッションを永続化し、そのディレクトリを開く
	 * @param uri Tree Uri
	 */
	private void addTreeUri(Uri uri){

        // Persisting both read and write keeps access across restarts, which lets findPersistedUri
        // find this tree next time without asking the user.
        getActivity().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        String docId = DocumentsContract.getTreeDocumentId(uri);

        // The resolver starts from the tree's own root document id, so browsing opens at the
        // granted directory.
        ContentUriResolver ur = new ContentUriResolver(uri, docId);
        listener.onBrowseStateChanged(new BrowseState(ur, null));
	}

	/**
	 * ボリュームのルートディレクトリを開く
	 */
	private void openVolume(StorageVolume volume) {
		Intent intent = null;

		// Primary storage is browsed through DocumentUriResolver without any permission request.
		if (volume.isPrimary()) {
			// 内部ストレージが選択された場合
			DocumentUriResolver ur = new DocumentUriResolver();
            listener.onBrowseStateChanged(new BrowseState(ur, null));
		} else {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
				// Android 9 以前の場合
				intent = volume.createAccessIntent(null);
			}else{
				// Android 10 以降の場合
				Uri uri = findPersistedUri(volume.getUuid());
				if(uri != null){
					// 既にパーミッションを取得済みの場合はそのまま開く
					addTreeUri(uri);
				}else{
					// SDカードのルートディレクトリを開く（OSのメッセージからユーザ確認を行う）
					intent = volume.createOpenDocumentTreeIntent();
				}
			}

			// intent stays null on Android 10 and later when a persisted permission was reused,
			// since addTreeUri has already opened the tree.
			if (intent != null) {
				// アクセス許可を要求し、結果を onActivityResult で受け取る
				startActivityForResult(intent, REQUESTCODE_REQUEST_SAF);
			}
		}
	}

	/**
	 * ブックマークリスト更新メソッド
	 */
	public void reload(){
		// clearItems notifies immediately; the rebuilt list is announced once by the
		// notifyDataSetChanged at the end.
		adapter.clearItems();
		Activity activity = getActivity();

		// 接続されているボリューム全件取得
		List<StorageVolume> list = FileChangeObserver.getInstance(activity).getStorageVolumes();
		List<Bookmark> items = BookmarkProvider.getInstance().getBookmarks();
		for(StorageVolume volume : list){
			// 利用不可のストレージ（ロックされている暗号化ストレージ、もしくはマウントされていないストレージ）は表示しない
			String state = volume.getState();
			// A volume in any state other than these two, such as unmounted or ejecting, is left out.
			if(!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
				continue;
			}

			Bookmark item = new Bookmark();
			item.setVolumeId(volume.getUuid());

			if(volume.isRemovable()){
				// 外部ストレージ
				item.setType(BookmarkAdapter.TYPE_EXTERNALSTORAGE);
			}else{
				// 内部ストレージ
				item.setType(BookmarkAdapter.TYPE_STORAGE);
			}

			if(volume.isPrimary()){
				// 内部ストレージの場合
				item.setName(getString(R.string.internal_storage));
			}else{
				// A non-primary volume shows its description followed by its UUID, e.g. "SD card
				// (ABCD-1234)", which tells two similar cards apart.
				item.setName(String.format("%s (%s)", volume.getDescription(activity), volume.getUuid()));
			}

			adapter.addItem(item);
		}

		// ブックマーク情報追加
		for(Bookmark bookmark : items){
			adapter.addItem(bookmark);
		}

		// The divider and fixed entries always go last, after every volume and bookmark.
		adapter.addItem(dividerItem);						   // 区切り線
		adapter.addItem(bookmarkManagerItem);
		adapter.addItem(settingItem);

		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(int position) {
		return false;
	}

	/**
	 * アイテムをクリックした際のアクション
	 * @param idx 選択アイテムのインデックス
	 */
	@Override
	public void onItemClick(int idx) {
		Bookmark bookmark = adapter.getItem(idx);
		if(bookmark == null){
			return;
		}

		int type = bookmark.getType();
		int reqCode;
		Intent intent = null;

		// TYPE_SEARCH and any other type without a case do nothing on click.
		switch (type){
			case BookmarkAdapter.TYPE_SETTING:
				// 設定画面遷移
				intent = SettingActivity.createIntent(getActivity(), listener.getCurrentFile());
				reqCode = REQUESTCODE_SETTING_ACTIVITY;
				startActivityForResult(intent, reqCode);
				return;

			case BookmarkAdapter.TYPE_BOOKMARK_MANAGER:
				// ブックマーク管理画面遷移
				intent = new Intent(getActivity(), BookmarkActivity.class);
				reqCode = REQUESTCODE_BOOKMARKMANAGER_ACTIVITY;
				startActivityForResult(intent, reqCode);
				return;

			case BookmarkAdapter.TYPE_EXTERNALSTORAGE:
			case BookmarkAdapter.TYPE_STORAGE:
				// The volume is looked up again by its stored id, so a volume removed since the
				// last reload reaches openVolume in whatever form getStorageVolume returns.
				StorageVolume volume = FileChangeObserver.getInstance(getActivity()).getStorageVolume(bookmark.getVolumeId());
				openVolume(volume);
				return;

			case BookmarkAdapter.TYPE_FOLDER:
				listener.onBrowseStateChanged(bookmark.getBrowseState());
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		Uri treeUri;

		if(reqCode == REQUESTCODE_SETTING_ACTIVITY){
		    // 設定画面から戻った際はリスナーへ通知する
			listener.onSettingsChanged();
		}else if(reqCode == REQUESTCODE_REQUEST_SAF){
            // アクセス要求の結果取得
            if (resCode == Activity.RESULT_OK && data != null) {
                // 選択されたdocument uriの取得
                treeUri = data.getData();
                // 指定したuriに対して永続的な読取・書込権限
                addTreeUri(treeUri);
            }
            else{
                // アクセス拒否された場合は、Toast でアクセス拒否のメッセージを表示する
                Toast toast = Toast.makeText(getContext(),
                        R.string.msg_fail_access_denied, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if(context instanceof FileListListener){
			listener = (FileListListener)context;
		}else{
			listener = new FileListListener() {
				@Override
				public void onBrowseStateChanged(BrowseState item) {}

				@Override
				public FileEntry getCurrentFile() {
					return null;
				}

                @Override
                public void onSettingsChanged() {

                }
            };
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ブックマーク管理のアイテムを作成
		bookmarkManagerItem = new Bookmark();
		bookmarkManagerItem.setName(getString(R.string.bookmark_manager));
		bookmarkManagerItem.setType(BookmarkAdapter.TYPE_BOOKMARK_MANAGER);

		// 設定のアイテムを作成
		settingItem = new Bookmark();
		settingItem.setName(getString(R.string.setting));
		settingItem.setType(BookmarkAdapter.TYPE_SETTING);

		// 区切り線のアイテム作成
		dividerItem = new Bookmark();
		dividerItem.setType(BookmarkAdapter.TYPE_DIVIDER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter is created with bookmarkMode false, so icon rows use the list_item_icon_text
		// layout.
		View v = inflater.inflate(R.layout.fragment_bookmark, container, false);

		// 表示用データ作成
		adapter = new BookmarkAdapter(false);
		adapter.setOnItemClickListener(this);

		RecyclerView rv = v.findViewById(R.id.bookmark_list);

		// 一覧表示
		rv.setHasFixedSize(true);
		rv.setAdapter(adapter);
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));

		return v;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Reloading on each resume picks up bookmarks edited in BookmarkActivity and volumes
		// mounted or ejected while the screen was away.
		reload();
	}
}
