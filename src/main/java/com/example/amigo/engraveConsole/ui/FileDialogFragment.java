/*
 * Lets the user browse folders and pick either a file or the current folder, then hands the choice
 * back to MainActivity. onCreateView reads the launch arguments and calls getDir. getDir rebuilds
 * two parallel lists: mList holds the rows shown, and pathList holds the path behind each row in
 * the same order. onListItemClick uses the clicked position to index pathList, opening a folder or
 * remembering a file. The select button then passes the shown folder or the remembered file,
 * together with the tag, to fileDialogueResult and navigates back.
 */
package com.example.amigo.engraveConsole.ui;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.example.amigo.engraveConsole.MainActivity;
import com.example.amigo.engraveConsole.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileDialogFragment extends ListFragment {
    /**
     * ITEM_NAME and ITEM_IMAGE are the keys of each row map, which the SimpleAdapter binds to the
     * name text and the icon. ROOT_PATH is the only directory listed without a "../" row.
     */
    private static final String ITEM_NAME = "name", ITEM_IMAGE = "icon", ROOT_PATH = "/";
    private boolean modeSelectDir=false;
    private ArrayList<HashMap<String,Object>> mList;
    /**
     * Index-aligned with mList, so list position i opens pathList.get(i); each add to one list
     * must be matched in the other.
     */
    private List<String> pathList=null;
    private String [] extensionFilter;
    private String tag;
    /**
     * Holds the last file tapped; it is null until the first tap on a file.
     */
    private File selectedFile;
    private String currentPath,parentPath,defaultDir;
    Button buttonFdSelect;
    TextView textViewFdPath;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        debugMessage("On CreateView");
        View root = inflater.inflate(R.layout.fragment_filedialog, container, false);
        textViewFdPath = root.findViewById(R.id.textViewFdPath);
        buttonFdSelect = root.findViewById(R.id.buttonFdSelect);


        buttonFdSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File resultFile;
                if(modeSelectDir){
                    // In folder mode the result is the directory being shown, whatever item was
                    // tapped last.
                    resultFile = new File(currentPath);
                }
                else{
                    resultFile = selectedFile;
                }
                ((MainActivity) getActivity()).fileDialogueResult(tag, resultFile);
                getActivity().onBackPressed();
                }
        });

        defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        Bundle bundle = getArguments();
        tag = bundle.getString("tag");
        currentPath = bundle.getString("path");
        // Missing keys give false for "seldir" and a null filter, and a null filter means every
        // entry is listed.
        modeSelectDir = bundle.getBoolean("seldir");
        extensionFilter = bundle.getStringArray("filter");
        buttonFdSelect.setText(bundle.getString("button"));
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(bundle.getString("title"));
        getDir(currentPath);
        return root;
    }

    /**
     * Yields null whenever listFiles does, for example when the path is not a readable directory;
     * getDir relies on that null to fall back.
     */
    private  File[] getFileList(File file){
        File[] files;
        if(extensionFilter!=null) {
            files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    } else {
                        for (String extension : extensionFilter) {
                            // This is a case-sensitive suffix test: the filter ".txt" accepts
                            // "a.txt" but not "A.TXT", and the filter "txt" would also accept
                            // "notetxt".
                            if (file.getName().endsWith(extension)) {
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });
        }
        else{
            files = file.listFiles();
        }
        return files;
    }


    private boolean getDir(String dirPath){

        File file = new File(dirPath);
        File[] files = getFileList(file);
        // An unlistable path falls back to defaultDir. Returns false only if that fails too, and
        // then the rows, pathList and currentPath shown before stay as they are.
        if(files == null){
            dirPath = defaultDir;
            file = new File(dirPath);
            files = getFileList(file);
            if(files == null){
                return false;
            }
        }
        currentPath = dirPath;
        pathList = new ArrayList<>();
        mList = new ArrayList<>();

        textViewFdPath.setText("Путь: " + currentPath);

        // The root has no parent, so the "../" row and its parent path are added together or not
        // at all, which keeps both lists aligned.
        if(!currentPath.equals(ROOT_PATH)){
            addItem("../", R.drawable.folder_128);
            parentPath = file.getParent();
            pathList.add(parentPath);
        }
        // Keying by name gives sorted order, with folders listed before files. Unreadable folders
        // are left out of both the name map and the path map, so rows and paths stay aligned.
        TreeMap<String,String> dirsMap = new TreeMap<>();
        TreeMap<String,String> dirsPathMap = new TreeMap<>();
        TreeMap<String,String> filesMap = new TreeMap<>();
        TreeMap<String,String> filesPathMap = new TreeMap<>();
        for(File f : files){
            String name = f.getName();
            String path = f.getPath();
            if(f.isDirectory()){
                if(f.canRead()){
                    dirsMap.put(name, name);
                    dirsPathMap.put(name,path);
                }
            }
            else{
                filesMap.put(name, name);
                filesPathMap.put(name, path);
            }
        }
        // tailMap("") spans every key, because the empty string sorts first.
        pathList.addAll(dirsPathMap.tailMap("").values());
        pathList.addAll(filesPathMap.tailMap("").values());
        // The adapter wraps mList itself, so the rows added after this point are still shown.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this.getActivity(), mList,
                R.layout.filedialog_item,
                new String[]{ITEM_NAME,ITEM_IMAGE},
                new  int[] {R.id.textViewFdName, R.id.imageViewFdIcon});


        for(String dir : dirsMap.tailMap("").values())
        {
            addItem(dir, R.drawable.folder_128);
        }

        for(String fileName : filesMap.tailMap("").values())
        {
            addItem(fileName, R.drawable.file_gray_128);
        }
        simpleAdapter.notifyDataSetChanged();

        setListAdapter(simpleAdapter);
        // After each listing the button is off in file mode until a file is tapped, and on in
        // folder mode.
        buttonFdSelect.setEnabled(modeSelectDir);
        return true;

    }

    private void addItem(String filename, int imageFile){
        HashMap<String,Object> item = new HashMap<>();
        item.put(ITEM_NAME, filename);
        item.put(ITEM_IMAGE, imageFile);
        mList.add(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File file = new File(pathList.get(position));
        if(file.isDirectory()){
            getDir(pathList.get(position));
        }
        else{
            // Tapping a file enables select in file mode but disables it in folder mode.
            buttonFdSelect.setEnabled(!modeSelectDir);
            selectedFile = file;
        }
    }
    private void debugMessage(String message){
        Log.w("BLE01", "FileDialogFragment: "+message);
    }
}
