package app.storage;

import android.content.pm.PackageInfo;
import android.os.Environment;

import appinfo.AppInfoRepository;

import com.dhl.filescanner.FileScanner;
import com.briteto.p4bu.common.utils.TimeFormatUtils;
import com.briteto.p4bu.core.ChannelConfig;
import com.briteto.p4bu.core.P4buApplication;
import com.briteto.p4bu.core.lib.data.MemoryDb;
import com.briteto.p4bu.ii.lib.entities.StrategyTable;
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils;
import com.briteto.p4bu.app.managers.ApkManager;
import com.briteto.p4bu.setting.bean.AppManagerBean;
import com.briteto.p4bu.setting.bean.StorageFileItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import paths.PathProvider;

import kotlin.sequences.SequencesKt;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

public final class StorageScanHelper {

    public static final StorageScanHelper INSTANCE = new StorageScanHelper();

    /** 扫描的文件扩展名列表 */
    private static final String[] FILE_EXTENSIONS = {
        "jpg","jpeg","png","gif","bmp",
        "log","txt","json","xml","apk","zip","rar",
        "mp3","wav","3gpp","wma",
        "mp4","flv","mp4","mpeg","mpg4","3gp","mkv","rmvb","wmv","mpg",
        "avi","DOC","DOCX","WPS","XLS","XLSX","xlsb","ET","PPT","PPTX","pdf"
    };

    private StorageScanHelper() {}

    /** 路径比较器（升序） */
    public static final class PathComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            return ComparisonsKt.compareValues(((StorageFileItem) first).getPath(), ((StorageFileItem) second).getPath());
        }
    }

    /** 大小比较器（降序） */
    public static final class SizeComparator implements Comparator {
        @Override
        public final int compare(Object first, Object second) {
            // The arguments are swapped, so the larger size compares first and the order is
            // descending.
            return ComparisonsKt.compareValues(((StorageFileItem) second).getSize(), ((StorageFileItem) first).getSize());
        }
    }

    /** 将文件列表构建为目录树结构 */
    private List buildFileTree(String name, List files) {
        Map filesByDir = new LinkedHashMap<>();
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            FileScanner.FindItem findItem = (FileScanner.FindItem) iterator.next();
            // Items that fail this check against the root are dropped, so a combined list from
            // several roots can be passed to each call and each tree keeps only its own items.
            if (StringsKt.startsWith(findItem.path, name, false)) {
                List segments = StringsKt.split(StringsKt.removePrefix(findItem.path, name), new String[]{"/"}, false, 0);
                // With at most one segment the file belongs to the root key. Otherwise the key is
                // the root plus up to the first three segments, so anything deeper is grouped
                // under its third-level directory. The root must already end with '/', because the
                // first segment is appended to it without a separator.
                String dirKey = segments.size() <= 1 ? name : (segments.size() <= 2 ? name + segments.get(0)
                    : (segments.size() <= 3 ? name + segments.get(0) + "/" + segments.get(1)
                        : name + segments.get(0) + "/" + segments.get(1) + "/" + segments.get(2)));
                long itemSize = findItem.size;
                String formatted = TimeFormatUtils.format(findItem.modifyTime * 1000);
                // A plain file entry. The fourth argument is false here and true for the directory
                // nodes built below.
                StorageFileItem fileItem = new StorageFileItem(findItem.path, itemSize, formatted, false, false, 0, null, 120, null);
                if (!filesByDir.containsKey(dirKey)) {
                    filesByDir.put(dirKey, new ArrayList());
                }
                List dirFiles = (List) filesByDir.get(dirKey);
                if (dirFiles != null) {
                    dirFiles.add(fileItem);
                }
            }
        }

        List result = new ArrayList<>();
        // If no file sits directly under the root, this is an empty list and the insert before
        // sorting adds nothing.
        List rootFiles = (List) filesByDir.get(name);
        if (rootFiles == null) {
            rootFiles = new ArrayList();
        }

        Iterable allKeys = filesByDir.keySet();
        ArrayList level1KeysList = new ArrayList();
        Iterator it = allKeys.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // The root key is excluded because its files are added to the result on their own, not
            // under a directory node.
            if (!Intrinsics.areEqual(obj, name)) {
                level1KeysList.add(obj);
            }
        }
        Map level1Map = new LinkedHashMap<>();
        Iterator level1Iter = level1KeysList.iterator();
        while (level1Iter.hasNext()) {
            Object element = level1Iter.next();
            String level1Key = (String) element;
            List parts = StringsKt.split(StringsKt.removePrefix(level1Key, name), new String[]{"/"}, false, 0);
            String firstLevel = (String) parts.get(0);
            Object existing = level1Map.get(firstLevel);
            if (existing == null) {
                existing = new ArrayList();
                level1Map.put(firstLevel, existing);
            }
            ((List) existing).add(element);
        }

        for (Map.Entry entry : (Set<Map.Entry>) level1Map.entrySet()) {
            String level1 = (String) entry.getKey();
            List level2Keys = (List) entry.getValue();
            String level1Path = name + level1;
            // A first-level directory that holds only deeper files has no key of its own. It gets
            // an empty list, and its size starts at 0.
            List level1Files = (List) filesByDir.get(level1Path);
            if (level1Files == null) {
                level1Files = new ArrayList();
            }
            long level1Size = 0L;
            // The node size starts as the sum of the files directly in this directory.
            // Subdirectory totals are added later.
            for (StorageFileItem sf : (List<StorageFileItem>) level1Files) {
                level1Size += sf.getSize();
            }
            // The sixth argument records depth: 0 here, 1 for second-level and 2 for third-level
            // nodes.
            StorageFileItem level1Node = new StorageFileItem(level1Path, level1Size, "", true, false, 0, null, 80, null);
            level1Node.getChildren().addAll(level1Files);
            ArrayList level2KeysList = new ArrayList();
            for (Object candidateKey : level2Keys) {
                // This directory's own key is skipped because its files are already children of
                // level1Node.
                if (!Intrinsics.areEqual(candidateKey, level1Path)) {
                    level2KeysList.add(candidateKey);
                }
            }
            Map level2Map = new LinkedHashMap();
            Iterator level2Iter = level2KeysList.iterator();
            while (level2Iter.hasNext()) {
                Object level2Element = level2Iter.next();
                String level2Key = (String) level2Element;
                List parts2 = StringsKt.split(StringsKt.removePrefix(level2Key, level1Path), new String[]{"/"}, false, 0);
                String secondLevel = (String) parts2.get(1);
                Object existing2 = level2Map.get(secondLevel);
                if (existing2 == null) {
                    existing2 = new ArrayList();
                    level2Map.put(secondLevel, existing2);
                }
                ((List) existing2).add(level2Element);
            }

            for (Map.Entry entry2 : (Set<Map.Entry>) level2Map.entrySet()) {
                String level2 = (String) entry2.getKey();
                List level3Keys = (List) entry2.getValue();
                String level2Path = level1Path + "/" + level2;
                List level2Files = (List) filesByDir.get(level2Path);
                if (level2Files == null) {
                    level2Files = new ArrayList();
                }
                long level2Size = 0L;
                for (StorageFileItem sf : (List<StorageFileItem>) level2Files) {
                    level2Size += sf.getSize();
                }
                StorageFileItem level2Node = new StorageFileItem(level2Path, level2Size, "", true, false, 1, null, 80, null);
                level2Node.getChildren().addAll(level2Files);
                ArrayList level3KeysList = new ArrayList<>();
                for (Object candidateKey : level3Keys) {
                    // This directory's own key is skipped because its files were already added to
                    // level2Node.
                    if (!Intrinsics.areEqual(candidateKey, level2Path)) {
                        level3KeysList.add(candidateKey);
                    }
                }

                // Keys stop at three segments, so third-level nodes are leaves, and their files
                // include everything deeper.
                for (String level3Key : (Iterable<String>) level3KeysList) {
                    List level3Files = (List) filesByDir.get(level3Key);
                    if (level3Files == null) {
                        level3Files = new ArrayList();
                    }
                    long level3Size = 0L;
                    for (StorageFileItem sf : (List<StorageFileItem>) level3Files) {
                        level3Size += sf.getSize();
                    }
                    StorageFileItem level3Node = new StorageFileItem(level3Key, level3Size, "", true, false, 2, null, 80, null);
                    level3Node.getChildren().addAll(level3Files);
                    level2Node.getChildren().add(level3Node);
                    // Totals roll upward. For example, a level-1 directory with files of 10 and 20
                    // bytes, a level-2 child with a 5-byte file and a level-3 grandchild with a
                    // 7-byte file gives level2 = 12 and level1 = 42.
                    level2Node.setSize(level2Node.getSize() + level3Node.getSize());
                }

                level1Node.getChildren().add(level2Node);
                level1Node.setSize(level1Node.getSize() + level2Node.getSize());
            }

            result.add(level1Node);
        }

        // Loose root files and directory nodes end up in one list, which is then ordered with
        // PathComparator.
        result.addAll(0, rootFiles);
        return CollectionsKt.toMutableList(CollectionsKt.sortedWith(result, new PathComparator()));
    }

    private final String withTrailingSlash(String str) {
        return StringsKt.trimEnd(str, '/') + "/";
    }

    /** 获取扫描到的文件列表（按大小降序） */
    public final List getScannedFiles(String dataDir, List fileList) {
        List result = new ArrayList<>();

        // The same file list goes to both roots. Each tree keeps only the items matching its own
        // root.
        String storageRoot = withTrailingSlash(dataDir);
        List dataFiles = buildFileTree(storageRoot, fileList);
        result.addAll(dataFiles);

        String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String extStorageRoot = withTrailingSlash(extDir);
        List extFiles = buildFileTree(extStorageRoot, fileList);
        result.addAll(extFiles);

        // Nodes from both roots are merged and ordered with SizeComparator, so the largest entries
        // come first regardless of root.
        return CollectionsKt.toMutableList(CollectionsKt.sortedWith(result, new SizeComparator()));
    }

    /** 获取应用列表（已安装的用户应用 + 待禁用的已安装非系统应用） */
    public final List getAppList() {
        List result = new ArrayList<>();

        List<StrategyTable.ApplicationItem> userAppPoolApps = MemoryDb.Companion.getUserAppPoolApps();

        List userApps = AppInfoRepository.getInstance().mUserAppList;
        ArrayList filteredList = new ArrayList<>();
        for (Object element : userApps) {
            AppManagerBean it = (AppManagerBean) element;
            // Only user apps that are still installed are listed.
            if (ApplicationUtils.Companion.isPackageInstalled(it.getPkgName())) {
                filteredList.add(element);
            }
        }
        Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(filteredList, 10));

        for (Object element : filteredList) {
            AppManagerBean bean = (AppManagerBean) element;
            StrategyTable.ApplicationItem matchedPoolApp = null;
            // Only the first pool entry with a matching package name is used.
            Iterator poolIter = userAppPoolApps.iterator();
            while (poolIter.hasNext()) {
                StrategyTable.ApplicationItem poolItem = (StrategyTable.ApplicationItem) poolIter.next();
                if (Intrinsics.areEqual(poolItem.PackageName, bean.getPkgName())) {
                    matchedPoolApp = poolItem;
                    break;
                }
            }
            StrategyTable.ApplicationItem poolApp = matchedPoolApp;

            // Without a pool entry, uninstall is off. Clean and stop are allowed only by the
            // channel flags. The flags are written onto the repository's own bean objects.
            bean.setEnableUnInstall(poolApp != null ? poolApp.getIsAllowUninstall() : false);
            bean.setEnableClean((ChannelConfig.isLocalTestMode || (poolApp != null ? poolApp.getIsAllowDeleteData() : false)));
            bean.setEnableStop((ChannelConfig.isStopAllowedChannel || (poolApp != null ? poolApp.getIsAllowStop() : false)));
            destination.add(bean);
        }
        result.addAll(destination);

        List systemAppPackages = MemoryDb.Companion.getFreeUserAppPoolPackageNames();
        List controlAppPackages = MemoryDb.Companion.getControlUserAppPoolPackageNames();

        Iterable candidatePackages = ApkManager.Companion.getInstance().getNeedDisablePackages();
        ArrayList candidateList = new ArrayList<>();
        Iterator candidateIter = candidatePackages.iterator();
        while (candidateIter.hasNext()) {
            Object candidate = candidateIter.next();
            String candidateName = (String) candidate;
            // Packages in either the free or the control pool are left out of the disable list.
            boolean keepCandidate = !systemAppPackages.contains(candidateName) && !controlAppPackages.contains(candidateName);
            if (keepCandidate) {
                candidateList.add(candidate);
            }
        }
        ArrayList installedList = new ArrayList<>();
        Iterator installedIter = candidateList.iterator();
        while (installedIter.hasNext()) {
            Object installed = installedIter.next();
            String installedName = (String) installed;
            boolean isInstalled = ApplicationUtils.Companion.isPackageInstalled(installedName);
            if (isInstalled) {
                installedList.add(installed);
            }
        }
        ArrayList nonSystemList = new ArrayList<>();
        Iterator nonSystemIter = installedList.iterator();
        while (nonSystemIter.hasNext()) {
            Object nonSystem = nonSystemIter.next();
            String nonSystemName = (String) nonSystem;
            // Each remaining candidate must be in the disable list, outside both pools, installed
            // and not a system app.
            boolean isNonSystem = !ApplicationUtils.Companion.isSystemApp(nonSystemName);
            if (isNonSystem) {
                nonSystemList.add(nonSystem);
            }
        }
        Collection systemEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonSystemList, 10));

        for (Object nonSystemApp : nonSystemList) {
            String packageName = (String) nonSystemApp;
            PackageInfo packageInfo = ApplicationUtils.Companion.getInstance().getPackageInfo(packageName);
            AppManagerBean bean = new AppManagerBean();
            bean.setSystem(true);
            bean.setPkgName(packageName);
            bean.setLabel(String.valueOf(
                packageInfo != null && packageInfo.applicationInfo != null ? packageInfo.applicationInfo.loadLabel(P4buApplication.Companion.getContext().getPackageManager()) : null));
            bean.drawable = packageInfo != null && packageInfo.applicationInfo != null ? packageInfo.applicationInfo.loadIcon(P4buApplication.Companion.getContext().getPackageManager()) : null;
            // Every entry from the disable list gets all four actions enabled.
            bean.setDisableApp(true);
            bean.setEnableUnInstall(true);
            bean.setEnableStop(true);
            bean.setEnableClean(true);
            systemEntries.add(bean);
        }
        result.addAll(systemEntries);
        return result;
    }

    /** 获取所有可清理且包名非空的应用包名列表 */
    public final List getFilteredAppPackages() {
        // The lambdas keep apps with enableClean set, take their package names, and drop names
        // that StringsKt.isBlank accepts as well as the one hard-coded package.
        List appList = getAppList();
        return SequencesKt.toList(SequencesKt.distinct(SequencesKt.filter(SequencesKt.map(SequencesKt.filter(CollectionsKt.asSequence(appList),
            element -> {
                AppManagerBean it = (AppManagerBean) element;
                return it.getEnableClean();
            }),
            element -> {
                AppManagerBean it = (AppManagerBean) element;
                return it.getPkgName();
            }),
            element -> {
                String it = (String) element;
                return (!StringsKt.isBlank(it) && !Intrinsics.areEqual(it, "com.yqjc.child"));
            })));
    }

    /** 获取文件扫描扩展名列表 */
    public final String[] getFileExtensions() {
        // The shared array itself is returned, so a caller that writes into it changes it for
        // every later caller.
        return FILE_EXTENSIONS;
    }

    /** 获取存储根目录数组 [数据目录, 外部存储根目录] */
    public final String[] getStorageRoots() {
        // Order is fixed: index 0 is the data directory, index 1 is external storage.
        String dataDir = PathProvider.INSTANCE.getDataDir();
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        return new String[]{dataDir, absolutePath};
    }
}
