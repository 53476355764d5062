/*
 * Shows a list of offline map regions and lets the user download, cancel, delete or re-enable each
 * one, keeping an integer status per region in the shared regions list. initRegions stores the
 * list and fills sizes and server timestamps on a background thread. onResume calls loadStatus,
 * which matches the list against the single WorkManager job named region_download and then has
 * updateStatusFromAllDatabases set statuses 4, 3 and 5 from three SQLite files. Row taps go
 * through preDownloadConnectivityCheck to downloadRegion, whose worker reports back through
 * workInfoObserver into updateProgress. The regions list is written from the main thread and from
 * background threads, and initRegions must run before the fragment resumes, since loadStatus
 * iterates the list.
 */
package eu.midetec.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mapbox.mapboxsdk.offline.OfflineManager;

import eu.midetec.android.MainActivity;
import eu.midetec.android.R;
import eu.midetec.android.offlinemaps.JSOfflineRegion;
import eu.midetec.android.offlinemaps.RegionDownloadWorker;
import eu.midetec.android.usertypes.JSBMUserTypeManager;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.utils.ContextUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Fragment used for offline regions management. Subclass of {@link JSFragment}.
 */
public class OfflineManagerFragment extends JSFragment {

    private final static String TAG = "OfflineManagerFragment";

    /**
     * Null until onCreateView runs, which is why every method that can run without a view checks
     * it before notifying the adapter.
     */
    private RecyclerView recyclerView;
    // статусы: 0 - не установлен, 1 - загрузка, 2 - установка, 3 - ожидает установки, 4 - установлен, 5 - отключён
    private ArrayList<JSOfflineRegion> regions;

    /**
     * These three views are null until onCreateView, so onLanguageChanged checks each one and does
     * nothing for the ones not yet created.
     */
    private TextView title;
    private TextView helpText;
    private TextView backButton;

    /**
     * Kept so the observer never stacks dialogs: a new success or failure dialog is built only
     * when the previous one is absent or no longer showing.
     */
    private AlertDialog successDialog;
    private AlertDialog failureDialog;

    /**
     * Fetched lazily by observeRegionDownload and then kept for the fragment's life, so every
     * registration goes to this one LiveData instance.
     */
    private LiveData<List<WorkInfo>> workInfoLiveData;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The container supplies layout parameters only; with attachToRoot false the fragment host
        // attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_offlinemanager, container, false);
        title = (TextView) rootView.findViewById(R.id.text_title);
        helpText = (TextView) rootView.findViewById(R.id.region_download_help_text);

        // список элементов
        recyclerView = (RecyclerView) rootView.findViewById(R.id.offlinemanager_recycler_view);



        // Row updates change item content, not the RecyclerView's own bounds, so the list can skip
        // remeasuring itself when items change.
        recyclerView.setHasFixedSize(true);
        // используем linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // указываем, какой класс будет обрабатывать данные
        OfflineRegionsAdapter adapter = new OfflineRegionsAdapter();
        // The adapter reads regions directly; while initRegions has not run yet, getItemCount
        // returns 0 and the list stays empty.
        recyclerView.setAdapter(adapter);


        backButton = (TextView) rootView.findViewById(R.id.action_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving goes through JSFragmentManager's shared stack rather than the activity's
                // back handling.
                JSFragmentManager.sharedInstance().pop();
            }
        });

        // Applies the localized texts once now that title, helpText and backButton exist; later
        // language switches arrive through onLanguageChanged.
        onLanguageChanged(JSLocalizer.sharedInstance().getCurrentLanguage());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-reads worker and database state, because a download may have progressed,
        // finished or been cancelled while this screen was hidden.
        loadStatus();
    }

    @Override
    public void onLanguageChanged(JSLocalizer.Language language) {
        // May be called before or after the view exists, so each view is checked for null
        // separately.
        if (title != null)
            title.setText(JSLocalizer.L("offlinemanager_title"));

        if (backButton != null)
            backButton.setText(JSLocalizer.L("offlinemanager_back"));

        if (helpText != null) {
            helpText.setText(JSLocalizer.L("offlinemanager_helpText"));
        }
    }

    /**
     * Загрузить регионы
     * @param regions регионы
     */
    public void initRegions(ArrayList<JSOfflineRegion> regions, Context context) {
        // The fragment keeps the caller's list object itself; all later status updates mutate its
        // entries in place rather than replacing the list.
        this.regions = regions;
        // определим размеры регионов
        new Thread(()-> {
            for (JSOfflineRegion region : this.regions) {
                HttpURLConnection connection = null;
                try {
                    // A HEAD request fetches only headers: Content-Length gives downloadSize in
                    // bytes (-1 when absent), and Last-Modified in milliseconds is divided by 1000
                    // (0 when absent).
                    connection = (HttpURLConnection) new URL(region.url).openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.connect();
                    region.downloadSize = connection.getContentLength();
                    region.latestTimestamp = connection.getLastModified() / 1000;
                } catch (Exception e) {
                    // A failed request leaves this region's size and timestamp unchanged and the
                    // loop moves on to the next region.
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // The fragment can be detached while the requests run; then no refresh is posted at
            // all.
            if (getActivity() != null) {
                // Adapter notifications must happen on the main thread, so the refresh is posted
                // there from this worker thread.
                getActivity().runOnUiThread(() -> {
                    if (recyclerView != null)
                        recyclerView.getAdapter().notifyDataSetChanged();
                });
            }
        }).start();
    }

    /**
     * Начать загрузку в фоновом режиме
     */
    private void downloadRegion(JSOfflineRegion region) {
        Context context = getContext();
        // Called from dialog callbacks that may fire after the fragment is detached; without a
        // context nothing is enqueued.
        if (context == null) return;

        // отмена всех других
        cancelRegionDownload();


        // The worker gets the region's url and name under these keys; its progress later comes
        // back with a region key that is matched against region.name.
        Data input = new Data.Builder()
                .putString("dburl", region.url)
                .putString("name", region.name)
                .build();

        OneTimeWorkRequest downloadWork = new OneTimeWorkRequest.Builder(RegionDownloadWorker.class)
                .setInputData(input)
                .build();
        // REPLACE under the one unique name region_download keeps at most one download job:
        // enqueuing cancels any earlier work with that name.
        WorkManager.getInstance(context).enqueueUniqueWork("region_download", ExistingWorkPolicy.REPLACE, downloadWork);
        // The observer is registered only when none is attached yet, here with the fragment as
        // owner, while loadStatus uses the view lifecycle owner.
        observeRegionDownload(context, OfflineManagerFragment.this);


        ((MainActivity) getActivity()).findViewById(R.id.mapView).invalidate();
    }


    /**
     * Обновить состояние
     */
    private void updateStatusFromWorker() {

            // Copies status and progress of each running region_download job onto the region whose
            // name equals the job's progress region key; all other regions keep their values.
            Context context = getContext();
            if (context == null) {
                return;
            }
        try {
            // get() waits on the WorkManager future, so this call completes synchronously on
            // whatever thread calls it, including the main thread through the getRegion helpers.
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("region_download").get();
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                if (state == WorkInfo.State.RUNNING) {
                    for (JSOfflineRegion region : regions) {
                        if (region.name.equals(workInfo.getProgress().getString("region"))) {
                            // Defaults of 1 and 0 mean a running job that has not published
                            // progress yet shows as downloading at 0 percent.
                            region.status = workInfo.getProgress().getInt("status", 1);
                            region.progress = workInfo.getProgress().getInt("progress", 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // состояние остаётся прежним
        }
    }

    /**
     * Загрузить статус
     */
    private void loadStatus() {
        // Two passes: first the list is reconciled with WorkManager, then
        // updateStatusFromAllDatabases may overwrite statuses from the database files.
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }

            // посмотрим статусы, остальные сбросим
            ArrayList<String> invalidatedRegions = new ArrayList<String>();
            // Every region claiming status 1 or 2 is presumed stale until a running job confirms
            // it below.
            for (JSOfflineRegion region : regions) {
                if (region.status == 1 || region.status == 2) {
                    invalidatedRegions.add(region.name);
                }
            }

            // Blocks on the future; InterruptedException and ExecutionException from this wait are
            // caught at the end of the method.
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("region_download").get();
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                if (state == WorkInfo.State.RUNNING) {
                    for (JSOfflineRegion region : regions) {
                        if (region.name.equals(workInfo.getProgress().getString("region"))) {
                            region.status = workInfo.getProgress().getInt("status", 1);
                            region.progress = workInfo.getProgress().getInt("progress", 0);
                            // Confirmed by the running job, so this region escapes the reset
                            // below.
                            invalidatedRegions.remove(region.name);
                        }
                    }

                    // Resuming while a download runs reattaches progress updates to the list,
                    // using the view lifecycle as owner.
                    observeRegionDownload(context, getViewLifecycleOwner());
                } else {
                    // Any entry not running, enqueued or finished alike, has its unique work
                    // cancelled, and the loop checks the next entry.
                    WorkManager.getInstance(context).cancelUniqueWork("region_download");
                    continue;
                }
                // The loop stops at the first running entry, so only one running job is ever taken
                // into account.
                break;
            }

            // учитывая то, что загрузчик слушает максимум одну очередь, всё, что не она
            // - то устарело
            for (JSOfflineRegion region : regions) {
                // Example: region A kept status 1 from an earlier session but no job is running; A
                // stays in invalidatedRegions and is set back to 0 with progress 0.
                if (invalidatedRegions.contains(region.name)) {
                    region.status = 0;
                    region.progress = 0;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            // If the wait fails, the reset loop above is skipped, but the database pass below
            // still runs.
            e.printStackTrace();
        }

        // проверим наличие файлов в базах
        updateStatusFromAllDatabases();
    }



    /**
     * Обновить статус из базы данных
     * **/
    private void updateStatusFromDatabase(File location, String filename, int status, int progress) {

        // Applies status and progress to the region named in the file's first regions row; a
        // missing or unreadable file leaves every region unchanged.
        File installedDB = new File(location, filename);
        if (!(installedDB.exists() && installedDB.canRead())) {
            return;
        }

        final SQLiteDatabase localDb;
        try {
            localDb = SQLiteDatabase.openOrCreateDatabase(installedDB, null);
            Cursor cursor = localDb
                    .rawQuery("SELECT definition, description FROM regions LIMIT 1", null);
            // With LIMIT 1 the count is 0 or 1, so the loop body runs at most once; column 1,
            // description, must hold JSON with name and timestamp.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                JSONObject jsonObject = new JSONObject(cursor.getString(1));
                for (JSOfflineRegion region : regions) {
                    if (jsonObject.getString("name").equals(region.name)) {
                        region.progress = progress;
                        region.status = status;
                        // This installed timestamp is compared with latestTimestamp in
                        // updateRegionState to decide whether an update is offered.
                        region.installedTimestamp = jsonObject.getLong("timestamp");
                    }
                }
            }
            cursor.close();
            localDb.close();
        } catch (Exception e) {
            // An SQL or JSON error is logged and the regions keep the values they had before this
            // file was read.
            e.printStackTrace();
        }
    }

    /**
     * Обновить статус из всех баз данных
     */
    private void updateStatusFromAllDatabases() {
        // Runs on a new thread because it opens database files and, through
        // getRegionCurrentlyDownloading, blocks on WorkManager.
        new Thread(()-> {
            Context context = getContext();
            if (context == null) return;

            // Order matters: each later file overwrites matches from earlier ones, so a region
            // named in both the installed and the disabled file ends with status 5.
            updateStatusFromDatabase(context.getFilesDir(), "mbgl-offline.db", 4, 100);


            JSOfflineRegion regionCurrentlyDownloading = getRegionCurrentlyDownloading();
            // While a region is installing, status 2, the pending-install file is not read, so
            // status 3 is not applied during installation.
            if (regionCurrentlyDownloading == null || regionCurrentlyDownloading.status != 2) {
                updateStatusFromDatabase(context.getFilesDir(), "offline-install.db", 3,100);
            }
            // The disabled database lives in the cache directory, unlike the other two, which sit
            // in the files directory.
            updateStatusFromDatabase(context.getCacheDir(), "offline-disabled.db", 5,100);

            // Same detached-fragment check as in initRegions before the main-thread refresh.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (recyclerView != null)
                        recyclerView.getAdapter().notifyDataSetChanged();
                });
            }
        }).start();
    }

    /**
     * Наблюдатель состояния задачи загрузки
     */
    /**
     * The download's LiveData is fetched once, as each WorkManager call returns a new one, and the
     * observer is attached only while it has none.
     */
    private void observeRegionDownload(Context context, LifecycleOwner owner) {
        if (workInfoLiveData == null) {
            workInfoLiveData = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData("region_download");
        }
        if (!workInfoLiveData.hasObservers()) {
            // observe ties delivery to the owner's lifecycle: updates arrive only while it is at
            // least started, and the observer is removed when the owner is destroyed.
            workInfoLiveData.observe(owner, workInfoObserver);
        }
    }

    /**
     * Receives every change to the region_download work list on the main thread; running entries
     * feed progress into the rows, while entries that have left the queue trigger a database
     * refresh, a dialog and pruning.
     */
    Observer<List<WorkInfo>> workInfoObserver = (List<WorkInfo> list) -> {
        Context context = getContext();
        if (context == null) {
            return;
        }

        for (WorkInfo wsi : list) {
            if (wsi.getState() == WorkInfo.State.RUNNING) {
                // Missing progress keys default to 0 percent and status 1, the same defaults as in
                // updateStatusFromWorker.
                updateProgress(wsi.getProgress().getString("region"),
                        wsi.getProgress().getInt("progress", 0),
                        wsi.getProgress().getInt("status", 1));
            } else {

                if (wsi.getState() == WorkInfo.State.ENQUEUED) {
                    // Enqueued work has not started, so it gets no refresh, no dialog and no
                    // pruning.
                    continue;
                }

                // A finished download hands back its region's last status (0 on an error, 3 when
                // ready to install), so the region leaves the downloading and installing states.
                if (wsi.getOutputData().getString("region") != null) {
                    updateProgress(wsi.getOutputData().getString("region"),
                            wsi.getOutputData().getInt("progress", 0),
                            wsi.getOutputData().getInt("status", 0));
                }

                // работа была отменена, завершена или же произошла ошибка
                updateStatusFromAllDatabases();

                // FAILED and BLOCKED both show the error dialog; the continue, taken when one is
                // still showing, also skips pruneWork for this entry.
                if (wsi.getState() == WorkInfo.State.FAILED || wsi.getState() == WorkInfo.State.BLOCKED) {
                    if (failureDialog != null && failureDialog.isShowing()) {
                        continue;
                    }
                    failureDialog = new AlertDialog.Builder(context)
                            .setTitle(JSLocalizer.L("offlinemanager_download_error"))
                            .setPositiveButton(JSLocalizer.L("offlinemanager_ok"), null).show();
                } else if (wsi.getState() == WorkInfo.State.SUCCEEDED) {
                    if (successDialog != null && successDialog.isShowing()) {
                        continue;
                    }
                    // The restart button relaunches the app through restartApp; the other button
                    // only closes the dialog.
                    successDialog = new AlertDialog.Builder(context)
                            .setTitle(JSLocalizer.L("offlinemanager_regionReadyForInstall"))
                            .setMessage(JSLocalizer.L("offlinemanager_restartToInstall"))
                            .setPositiveButton(JSLocalizer.L("offlinemanager_restart"), (dialog, which) -> {
                                restartApp();
                            })
                            .setNegativeButton(JSLocalizer.L("offlinemanager_restartLater"), null).show();
                } else if (wsi.getState() == WorkInfo.State.CANCELLED) {
                    // For cancelled work the region still marked 1 or 2 is looked up and set to
                    // status 0 with progress 0.
                    JSOfflineRegion region = getRegionCurrentlyDownloading();
                    if (region != null) {
                        updateProgress(region.name, 0, 0);
                    }
                }

                // Asks WorkManager to drop records of finished work from its database.
                WorkManager.getInstance(context).pruneWork();
            }
        }
    };

    /**
     * Обновить прогресс
     * @param region наименование региона
     * @param progress прогресс
     * @param status тип элемента
     */
    private void updateProgress(String region, int progress, int status) {
        // Matches by name, so every entry with that name changes; an unknown or null name changes
        // none, yet the list is still redrawn.
        for (int i = 0; i < regions.size(); i++) {
            JSOfflineRegion r = regions.get(i);
            if (r.name.equals(region)) {
                r.progress = progress;
                r.status = status;
            }
        }

        // во время установки ожидающий установки регион сбрасываем
        if (status == 2) {
            // Example: region B has status 3 when A reports status 2; B becomes 0 with progress 0.
            // Only the first waiting region in list order is reset.
            JSOfflineRegion r = getRegionWaitingToBeInstalled();
            if (r != null) {
                r.progress = 0;
                r.status = 0;
            }
        }

        // All rows are redrawn, because one region's change alters how others look:
        // updateRegionState checks which region is downloading or waiting.
        if (recyclerView != null)
            recyclerView.getAdapter().notifyItemRangeChanged(0, regions.size());
    }

    /**
     * Отменить загрузку
     */
    private void cancelRegionDownload() {

        // у нас потоки внезапные, нужно проверять на случай, если фрагмента уже как бы нет
        Context context = getContext();
        if (context == null) return;

        // Cancels the unique job; the observer then sees CANCELLED and resets the region as well.
        WorkManager.getInstance(context).cancelUniqueWork("region_download");

        // Cleared here right away so the rows stop showing progress without waiting for the
        // observer.
        for (JSOfflineRegion region : regions) {
            if (region.status == 1 || region.status == 2) {
                region.status = 0;
                region.progress = 0;
            }
        }

        // The database pass restores 3, 4 or 5 for regions whose files exist; it runs on its own
        // thread and may finish after the rest of this method.
        updateStatusFromAllDatabases();

        // The partial download file offline.db.gz in the cache directory goes together with the
        // job.
        File partialDownloadCache = new File(context.getCacheDir(), "offline.db.gz");
        if (partialDownloadCache.exists()) {
            partialDownloadCache.delete();
        }

        // уберём нотификацию загрузки
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Notification id 100 is cancelled; deleteRegionToBeInstalled clears the same id.
        notificationManager.cancel(100);

        if (recyclerView != null) {
            recyclerView.getAdapter().notifyItemRangeChanged(0, regions.size());

        }
    }

    /**
     * Удалить регион
     * @param i позиция
     */
    private void deleteRegion(int i) {
        // у нас потоки внезапные, нужно проверять на случай, если фрагмента уже как бы нет
        Context context = getContext();
        if (context == null) return;

        // The row is reset before the storage work so the list updates immediately.
        JSOfflineRegion region_ = regions.get(i);
        region_.status = 0;
        region_.progress = 0;

        // нотифицируем адаптер
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyItemRangeChanged(0, regions.size());
        }

        // With an OfflineManager instance its database is reset; otherwise the file
        // mbgl-offline.db is deleted directly. Either way the whole installed database is removed,
        // not only rows for region i.
        OfflineManager offlineManager = OfflineManager.Companion.getInstance(context);
        if (offlineManager == null) {
            File installedDB = new File(context.getFilesDir(), "mbgl-offline.db");
            if (installedDB.exists()) {
                installedDB.delete();
            }
        } else {
            offlineManager.resetDatabase(null);
        }

    }

    /**
     * Удалить регион, ожидающий установки
     * @param i позиция
     */
    private void deleteRegionToBeInstalled(int i) {
        Context context = getContext();
        if (context == null) return;

        // нотификации
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(100);


        // Only region i is reset; other regions keep whatever status they had.
        JSOfflineRegion region_ = regions.get(i);
        region_.status = 0;
        region_.progress = 0;

        // нотифицируем адаптер
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyItemRangeChanged(0, regions.size());
        }

        // With offline-install.db gone, later database passes no longer report status 3 from it.
        File offlineInstallDB = new File(context.getFilesDir(), "offline-install.db");
        if (offlineInstallDB.exists()) {
            offlineInstallDB.delete();
        }
    }

    private void deleteDisabledRegion(int i) {
        // у нас потоки внезапные, нужно проверять на случай, если фрагмента уже как бы нет
        Context context = getContext();
        if (context == null) return;

        JSOfflineRegion region_ = regions.get(i);
        region_.status = 0;
        region_.progress = 0;

        // нотифицируем адаптер
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyItemRangeChanged(0, regions.size());
        }

        // Removing the file from the cache directory means no later database pass reports status
        // 5.
        File disabledDB = new File(context.getCacheDir(), "offline-disabled.db");
        if (disabledDB.exists()) {
            disabledDB.delete();
        }
    }

    private void enableRegion(int i) {
        Context context = getContext();
        if (context == null) return;

        // Set to 3 at 100 percent because the disabled database is about to become the
        // pending-install file.
        JSOfflineRegion region_ = regions.get(i);
        region_.status = 3;
        region_.progress = 100;

        // нотифицируем адаптер
        if (recyclerView != null) {
            recyclerView.getAdapter().notifyItemRangeChanged(0, regions.size());
        }

        File disabledDB = new File(context.getCacheDir(), "offline-disabled.db");
        if (disabledDB.exists()) {
            // renameTo moves the database from the cache directory into the files directory under
            // the pending-install name that updateStatusFromAllDatabases reads.
            disabledDB.renameTo(new File(context.getFilesDir(), "offline-install.db"));
        }

        // restartApp also calls logoutDpd, cancels any download and ends the process, so nothing
        // after this runs.
        restartApp();
    }

    /**
     * Получить регион, ожидающий установки
     * @return регион или null
     */
    private JSOfflineRegion getRegionWaitingToBeInstalled() {
        // Pulls worker state first, blocking, then returns the first region with status 3 in list
        // order, or null when none has it.
        updateStatusFromWorker();
        for (JSOfflineRegion region : regions) {
            if (region.status == 3) {
                return region;
            }
        }
        return null;
    }

    /**
     * Получить скачиваемый регион
     * @return регион или null
     */
    private JSOfflineRegion getRegionCurrentlyDownloading() {
        // Pulls worker state first, then returns the first region with status 1 or 2 in list
        // order, or null.
        updateStatusFromWorker();
        for (JSOfflineRegion region : regions) {
            if (region.status == 1 || region.status == 2) {
                return region;
            }
        }
        return null;
    }

    /**
     * Gates a download on the network: no network shows a notice, a metered network either refuses
     * (when isDpd) or asks for confirmation with the size, and an unmetered one starts at once;
     * starting first greys the row icon and makes the row unclickable.
     */
    private void preDownloadConnectivityCheck(JSOfflineRegion region, View item, ImageView img) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Integer division drops fractions: 5,500,000 bytes gives 5 MB, while under 1 MiB or an
        // unknown -1 gives 0, which leaves the size out of the message.
        int readableSize = region.downloadSize / 1024 / 1024;

        // у нас доступа к интернету не оказалось
        if (connectivityManager.getActiveNetworkInfo() == null) {
            // A null active network info means no network is available, so nothing is downloaded.
            new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_noConnection"))
                    .setMessage(JSLocalizer.L("offlinemanager_connectToDownload"))
                    .setPositiveButton(JSLocalizer.L("offlinemanager_ok"), null).show();
        } else if (connectivityManager.isActiveNetworkMetered()) {
            // When isDpd is true, downloading over a metered network is refused outright.
            if (JSBMUserTypeManager.sharedInstance().isDpd()) {
                new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_regionDownload"))
                        .setMessage(JSLocalizer.L("offlinemanager_meteredConnectionForbidden"))
                        .setPositiveButton(JSLocalizer.L("offlinemanager_ok"), null).show();
            } else {
                String message = JSLocalizer.L("offlinemanager_meteredConnectionConfirmation");

                if (readableSize > 0) {
                    message = message + " (" + readableSize + " " + JSLocalizer.L("offlinemanager_mb") + ")";
                }

                new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_regionDownload"))
                        .setMessage(message)
                        .setPositiveButton(JSLocalizer.L("offlinemanager_ok"), (dialog, which) -> {

                            // запретить нажатия
                            img.setImageResource(R.drawable.ic_radio_button_checked_gray);
                            // Disabled before downloading so a second tap cannot enqueue again;
                            // the next bind through updateRegionState sets clickability from the
                            // status.
                            item.setClickable(false);
                            img.invalidate();

                            downloadRegion(region);
                        })
                        .setNegativeButton(JSLocalizer.L("offlinemanager_cancel"), null).show();
            }
        } else {
            // запретить нажатия
            img.setImageResource(R.drawable.ic_radio_button_checked_gray);
            item.setClickable(false);
            img.invalidate();

            downloadRegion(region);
        }
    }

    /**
     * Рестартнуть приложение
     */
    private void restartApp() {
        // Runs before the context check, as does cancelRegionDownload, so both happen even when
        // the fragment is detached.
        JSBMUserTypeManager.sharedInstance().logoutDpd();


        cancelRegionDownload();

        Context context = getContext();
        if (context == null) return;

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        final Intent mStartActivity = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        // makeRestartActivityTask builds an intent that clears the task and starts the launch
        // activity; the application context starts it, and exit(0) then ends this process.
        final Intent intent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
        context.getApplicationContext().startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Адаптер для RecyclerView
     */
    public class OfflineRegionsAdapter extends RecyclerView.Adapter<OfflineRegionsAdapter.ItemViewHolder> {

        // ViewHolder для хранения элементов по строке
        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView leftImage;
            private final TextView textView;
            private final TextView subtextView;
            private final ImageView rightImage;

            /**
             * Listeners are set once per holder and read getAdapterPosition at tap time, so a
             * recycled holder acts on the row it currently shows.
             */
            public ItemViewHolder(final View itemView) {
                super(itemView);
                leftImage = (ImageView)itemView.findViewById(R.id.image_left);
                textView = (TextView)itemView.findViewById(R.id.text_body);
                subtextView = (TextView)itemView.findViewById(R.id.subtext_body);
                rightImage = (ImageView)itemView.findViewById(R.id.image_right);

                leftImage.setOnClickListener((view) -> {
                    // callOnClick runs the row listener even on an unclickable row, so the
                    // isClickable check is what makes disabled rows ignore icon taps.
                    if (getAdapterPosition()!= RecyclerView.NO_POSITION && itemView.isClickable()){
                        itemView.callOnClick();
                    }
                });

                // слушатель слушает всё
                itemView.setOnClickListener((view) -> {
                    int position = getAdapterPosition();

                    Context context = getContext();
                    if (context == null) return;
                    // NO_POSITION occurs while the adapter is being updated; such a tap is
                    // ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }


                    // A waiting region is installed by restarting the app, not by downloading
                    // again.
                    if (regions.get(position).status == 3) {
                        // обновить приложение
                        restartApp();
                        return;
                    }

                    // отключённый регион включаем
                    if (regions.get(position).status == 5) {
                        // A disabled region is re-enabled, which also restarts the app.
                        enableRegion(position);
                        return;
                    }

                    // True when any region, this one included, has a nonzero status; then a
                    // concurrent-download confirmation comes before the network check.
                    boolean otherRegionStatus = false;
                    for (JSOfflineRegion region : regions) {
                        if (region.status != 0) {
                            otherRegionStatus = true;
                            break;
                        }
                    }
                    JSOfflineRegion regionCurrentlyDownloading = getRegionCurrentlyDownloading();
                    // An installed row, status 4, tapped while a different region downloads or
                    // installs asks to cancel that download instead of starting another.
                    if (regionCurrentlyDownloading != null && regions.get(position).status == 4 && !regionCurrentlyDownloading.name.equals(regions.get(position).name)) {
                        // запрос на отмену
                        new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_regionInstallCancel"))
                                .setMessage(JSLocalizer.L("offlinemanager_regionInstallCancelConfirmation"))
                                .setPositiveButton(JSLocalizer.L("offlinemanager_yes"), (dialog, which) -> {
                                    cancelRegionDownload();
                                })
                                .setNegativeButton(JSLocalizer.L("offlinemanager_no"), null).show();
                    } else {
                        if (otherRegionStatus) {

                            new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_regionDownload"))
                                    .setMessage(JSLocalizer.L("offlinemanager_concurrentConfirmation"))
                                    .setPositiveButton(JSLocalizer.L("offlinemanager_ok"), (dialog, which) -> {
                                        // Position is captured when tapped; the check runs only
                                        // after the user confirms.
                                        preDownloadConnectivityCheck(regions.get(position), itemView, leftImage);
                                    })
                                    .setNegativeButton(JSLocalizer.L("offlinemanager_cancel"), null).show();
                        } else {
                            preDownloadConnectivityCheck(regions.get(position), itemView, leftImage);
                        }
                    }
                });

                // правая кнопка
                // если крестик - то отменяем
                // если корзина - удаляем
                rightImage.setOnClickListener((view) -> {
                    int position = getAdapterPosition();
                    Context context = getContext();
                    if (context == null) return;

                    // trashcanActivated is false on status-0 rows, whose right image is empty, so
                    // taps there do nothing.
                    if (position == RecyclerView.NO_POSITION || !trashcanActivated) {
                        return;
                    }

                    // A position at or past the list end does nothing.
                    if (regions.size() <= position) {
                        return;
                    }

                    JSOfflineRegion region_ = regions.get(position);
                    // Installed regions are deleted through deleteRegion, which removes the whole
                    // installed database.
                    if (region_.status == 4) {
                        // запрос на удаление
                        new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_removingTitleDialog"))
                                .setMessage(JSLocalizer.L("offlinemanager_deleteConfirmation"))
                                .setPositiveButton(JSLocalizer.L("offlinemanager_ok"), (dialog, which) -> {
                                    deleteRegion(position);
                                })
                                .setNegativeButton(JSLocalizer.L("offlinemanager_cancel"), null).show();
                        return;
                    }

                    // деактивированный регион
                    if (region_.status == 5) {
                        // запрос на удаление
                        new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_removingTitleDialog"))
                                .setMessage(JSLocalizer.L("offlinemanager_deleteConfirmation"))
                                .setPositiveButton(JSLocalizer.L("offlinemanager_ok"), (dialog, which) -> {
                                    deleteDisabledRegion(position);
                                })
                                .setNegativeButton(JSLocalizer.L("offlinemanager_cancel"), null).show();
                        return;
                    }

                    // A waiting region's cancellation deletes the pending-install file rather than
                    // touching WorkManager.
                    if (region_.status == 3) {
                        // запрос на отмену
                        new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_regionInstallCancel"))
                                .setMessage(JSLocalizer.L("offlinemanager_regionInstallCancelConfirmation"))
                                .setPositiveButton(JSLocalizer.L("offlinemanager_yes"), (dialog, which) -> {
                                    deleteRegionToBeInstalled(position);
                                })
                                .setNegativeButton(JSLocalizer.L("offlinemanager_no"), null).show();
                    } else {
                        // Any other nonzero status, 1 or 2 among the documented ones, asks to
                        // cancel the running job.
                        if (region_.status != 0) {
                            // для всего остального запрос на отмену
                            new AlertDialog.Builder(context).setTitle(JSLocalizer.L("offlinemanager_regionInstallCancel"))
                                    .setMessage(JSLocalizer.L("offlinemanager_regionInstallCancelConfirmation"))
                                    .setPositiveButton(JSLocalizer.L("offlinemanager_yes"), (dialog, which) -> {
                                        cancelRegionDownload();
                                    })
                                    .setNegativeButton(JSLocalizer.L("offlinemanager_no"), null).show();
                        }
                    }
                });
            }

            /**
             * Set on each bind by updateRegionState: false for status 0 and true for statuses 1 to
             * 5.
             */
            private boolean trashcanActivated = true;

            /**
             * Обновить элемент
             */
            public void updateRegionState(int i, Context context) {
                // Draws the row from its status: icon, clickability, subtext, text colour and
                // right image; rows not at 0 also look up the waiting and downloading regions,
                // which pulls worker state on each bind.
                JSOfflineRegion region = regions.get(i);
                int state = region.status;
                // Same integer MiB division as in preDownloadConnectivityCheck, so sizes under 1
                // MiB or unknown show no size.
                int readableSize = region.downloadSize / 1024 / 1024;

                // отображаем типы
                if (state == 0) {
                    leftImage.setImageResource(R.drawable.ic_radio_button_unchecked_blue);
                    itemView.setClickable(true);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)textView.getLayoutParams();
                    // Status 0 has no right image, so the end margin reserved for it in other
                    // states is removed.
                    lp.setMarginEnd(0);
                    textView.setLayoutParams(lp);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.jsText));

                    if (readableSize > 0) {
                        subtextView.setVisibility(View.VISIBLE);
                        subtextView.setText(readableSize + " " + JSLocalizer.L("offlinemanager_mb"));
                    } else {
                        subtextView.setVisibility(View.GONE);
                    }
                    
                    rightImage.setImageDrawable(null);
                    trashcanActivated = false;
                } else {

                    // во время скачавания отображаем текущий регион
                    JSOfflineRegion isWaitingToBeInstalledRegion = getRegionWaitingToBeInstalled();
                    JSOfflineRegion regionCurrentlyDownloading = getRegionCurrentlyDownloading();
                    // Both flags are true only when a different region is downloading or waiting;
                    // the row's own region does not count.
                    boolean isRegionCurrentlyDownloading = regionCurrentlyDownloading != null && !regionCurrentlyDownloading.name.equals(region.name);
                    boolean isRegionWaitingToBeInstalled = isWaitingToBeInstalledRegion != null && !isWaitingToBeInstalledRegion.name.equals(region.name);
                    if (state == 1) {
                        leftImage.setImageResource(R.drawable.ic_radio_button_checked_gray);
                        itemView.setClickable(false);
                        rightImage.setImageResource(R.drawable.routemanager_cancel_blue);
                        rightImage.clearAnimation();
                        trashcanActivated = true;
                        subtextView.setVisibility(View.VISIBLE);

                        // Locale.US fixes how the number is formatted regardless of device locale;
                        // the localized pattern receives progress as its only argument.
                        subtextView.setText(String.format(Locale.US, JSLocalizer.L("offlinemanager_downloadingPercentText"), region.progress));
                        subtextView.postInvalidate();
                        textView.setTextColor(ContextCompat.getColor(context, R.color.offlinemanager_selected));
                    } else if (state == 2) {
                        leftImage.setImageResource(R.drawable.ic_radio_button_checked_gray);
                        itemView.setClickable(false);
                        rightImage.setImageResource(R.drawable.routemanager_cancel_blue);
                        rightImage.clearAnimation();
                        trashcanActivated = true;
                        subtextView.setVisibility(View.VISIBLE);
                        subtextView.setText(JSLocalizer.L("offlinemanager_installing"));
                        subtextView.postInvalidate();
                        textView.setTextColor(ContextCompat.getColor(context, R.color.offlinemanager_selected));
                    } else if (state == 3) {

                        // A waiting row is drawn unchecked while another region downloads, since
                        // that download would take its place.
                        if (isRegionCurrentlyDownloading) {
                            leftImage.setImageResource(R.drawable.ic_radio_button_unchecked_blue);
                            textView.setTextColor(ContextCompat.getColor(context, R.color.jsText));
                        } else {
                            textView.setTextColor(ContextCompat.getColor(context, R.color.offlinemanager_selected));
                            leftImage.setImageResource(R.drawable.ic_radio_button_checked_gray);
                        }

                        itemView.setClickable(true);
                        rightImage.setImageResource(R.drawable.routemanager_trash_blue);
                        rightImage.clearAnimation();
                        trashcanActivated = true;
                        subtextView.setVisibility(View.VISIBLE);
                        subtextView.setText(JSLocalizer.L("offlinemanager_restartToInstall"));
                        subtextView.postInvalidate();
                    } else if (state == 5) {
                        leftImage.setImageResource(R.drawable.ic_radio_button_unchecked_blue);
                        itemView.setClickable(true);
                        rightImage.setImageResource(R.drawable.routemanager_trash_blue);
                        rightImage.clearAnimation();
                        trashcanActivated = true;
                        subtextView.setVisibility(View.VISIBLE);
                        subtextView.setText(JSLocalizer.L("offlinemanager_restartToInstall"));
                        subtextView.postInvalidate();
                        textView.setTextColor(ContextCompat.getColor(context, R.color.jsText));

                    } else if (state == 4) {
                        // An installed row is marked as going to be replaced while another region
                        // downloads or waits to install, and stays clickable.
                        if (isRegionCurrentlyDownloading || isRegionWaitingToBeInstalled) {
                            leftImage.setImageResource(R.drawable.ic_radio_button_unchecked_blue);
                            textView.setTextColor(ContextCompat.getColor(context, R.color.jsText));
                            itemView.setClickable(true);
                            subtextView.setText(JSLocalizer.L("offlinemanager_downloadedWillBeReplaced"));
                        } else {

                            // сравниваем версии - если доступны обновление, то разрешаем загрузку
                            if (region.latestTimestamp > region.installedTimestamp) {
                                leftImage.setImageResource(R.drawable.ic_radio_button_checked_gray);
                                textView.setTextColor(ContextCompat.getColor(context, R.color.jsText));
                                itemView.setClickable(true);

                                String sizeStr = "";
                                if (readableSize > 0) {
                                    sizeStr = String.format(Locale.US, " (%d %s)", readableSize, JSLocalizer.L("offlinemanager_mb"));
                                }
                                subtextView.setText(JSLocalizer.L("offlinemanager_updateAvailable") + sizeStr);
                            } else {
                                leftImage.setImageResource(R.drawable.ic_radio_button_checked_gray);
                                textView.setTextColor(ContextCompat.getColor(context, R.color.offlinemanager_selected));
                                itemView.setClickable(false);
                                subtextView.setText(JSLocalizer.L("offlinemanager_downloaded"));
                            }
                        }
                        rightImage.setImageResource(R.drawable.routemanager_trash_blue);
                        rightImage.clearAnimation();
                        trashcanActivated = true;
                        subtextView.setVisibility(View.VISIBLE);
                    }

                    // центрируем под размер картинки
                    int imageSize = ContextUtils.calculatePixelsForDP(getContext(), 32);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)rightImage.getLayoutParams();
                    lp.width = imageSize;
                    lp.height = imageSize;
                    LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams)textView.getLayoutParams();
                    lp0.setMarginEnd(imageSize);
                    rightImage.setPadding(0, 0, 0, 0);



                }
            }
        }

        // Создает новые views (вызывается layout manager)
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // создаем новый view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemcell_offline, parent, false);

            // Listeners are attached in the holder constructor, so each holder gets them exactly
            // once.
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            return itemViewHolder;
        }

        // Заменяет контент отдельного view (вызывается layout manager)
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // - получаем элемент из набора по этой позиции
            // - заменяем содержимое view с помощью этих данных

            String name = JSLocalizer.L(regions.get(position).name);
            holder.textView.setText(name);
            // The holder's own view context resolves colours; the region's name, used as a
            // localization key, gives the title.
            holder.updateRegionState(position, holder.leftImage.getContext());
        }

        // Возвращает размер набора данных (вызывается layout manager)
        @Override
        public int getItemCount() {
            // regions is null until initRegions runs, which counts as an empty list.
            return regions == null ? 0 : regions.size();
        }
    }
}
