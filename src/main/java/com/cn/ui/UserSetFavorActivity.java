/*
 * Lets the user pick favorite categories from a two-column grid and saves the picks to the server.
 * onCreate shows a loading dialog and starts DataTask, which either passes on the category list
 * the application already holds or requests it over HTTP. Both paths end in the handler on the UI
 * thread, which builds the rows. selectedList is the shared state: it is filled from the user's
 * stored favor string while rows are built, toggled by taps, and read by saveFavor. A successful
 * save updates the current user, returns RESULT_OK and closes the screen.
 */
package com.cn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.CnApplication;
import com.cn.model.Category;
import com.cn.model.CnMessage;
import com.cn.model.HandlerMessage;
import com.cn.model.UrlConfig;
import com.cn.model.User;
import com.cn.ui.controls.LoadingDialog;
import com.cn.utils.Globals;
import com.cn.utils.HttpHelper;
import com.cn.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSetFavorActivity extends Activity implements View.OnClickListener{

    private LinearLayout titleLeft;
    private TextView titleRight;
    private LoadingDialog dialog;
    private LinearLayout categoryListView;
    /**
     * Categories currently marked as favorites. Taps add or remove the category stored as a cell's
     * tag, and saveFavor builds its request from this list in iteration order.
     */
    private List<Category> selectedList = new ArrayList<Category>();

    /**
     * Runs on the thread that created the activity, so worker threads post their results here
     * instead of touching views. msg.what chooses between the category-list path and the
     * save-result path.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

            if(msg.what == HandlerMessage.COACH_CATEGORY_LIST_GET_ACTION || msg.what == HandlerMessage.COACH_CATEGORY_LIST_GET_LOCAL_ACTION){
                if(dialog.isShowing()){
                    dialog.hide();
                }

                List<Category> list;

                // A server reply carries a JSON array in its data, and each element is parsed,
                // saved through Category.save and collected. A parse error or an unsuccessful
                // reply shows a toast and returns before any row is built, which leaves the grid
                // empty.
                if(msg.what == HandlerMessage.COACH_CATEGORY_LIST_GET_ACTION){
                    CnMessage data = (CnMessage)msg.obj;
                    if(data.isSuccess()){
                        list = new ArrayList<Category>();
                        try {
                            JSONArray jarr = new JSONArray(data.getData());
                            for(int i = 0; i < jarr.length(); i++){
                                JSONObject obj = jarr.getJSONObject(i);
                                Category item = Category.parseFromJSON(obj);
                                item.save();
                                list.add(item);
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showToast(e.getMessage());
                            return;
                        }
                    }else{
                        ToastUtils.showToast(data.getMsg());
                        return;
                    }
                }else {
                    list = (List<Category>)msg.obj;
                }

                List<Integer> favorList = new ArrayList<Integer>();

                // The favor value is a comma-separated list of category ids, so "3,5" becomes [3,
                // 5]. Each part must parse as an int, or Integer.parseInt throws.
                if(!Globals.isNullOrEmpty(CnApplication.getInstance().getCurrentUser().getFavor())){
                    String[] favors = CnApplication.getInstance().getCurrentUser().getFavor().split(",");
                    for (String f : favors){
                        favorList.add(Integer.parseInt(f));
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                // Clearing first keeps a repeated pass from stacking new rows under old ones.
                categoryListView.removeAllViews();
                // The first entry is dropped before layout, so the list must hold at least one
                // entry here. Everything after it is shown.
                list.remove(0);//删除第一项
                // Each row holds two categories, so the row count is the size halved and rounded
                // up. For example, 7 categories give 7 / 2 = 3, plus 1 for the remainder, so 4
                // rows.
                int length = list.size() / 2;
                if(list.size() % 2 > 0){
                    length++;
                }

                for(int i = 0; i < length; i++){
                    View view = inflater.inflate(R.layout.user_set_favor_category_listview_item,categoryListView,false);
                    TextView categoryLeft = (TextView)view.findViewById(R.id.category_left);
                    TextView categoryRight = (TextView)view.findViewById(R.id.category_right);

                    // Row i shows entries 2i and 2i+1. With 7 entries, the last row (i = 3) gets
                    // entry 6 on the left and no right-hand entry.
                    Category item = list.get(i * 2);
                    categoryLeft.setText(item.getCategoryName());
                    categoryLeft.setTag(item);
                    // A cell starts selected, and its category joins selectedList, when its id
                    // appears among the stored favorites. An id listed twice in the favor string
                    // adds the category twice.
                    for (int id : favorList){
                        if(id == item.getCategoryId()){
                            categoryLeft.setSelected(true);
                            selectedList.add(item);
                        }
                    }
                    categoryLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selection state lives on the view itself, so a tap flips it and
                            // mirrors the change in selectedList through the category held in the
                            // tag.
                            if(v.isSelected()){
                                v.setSelected(false);
                                selectedList.remove(v.getTag());
                            }else{
                                v.setSelected(true);
                                selectedList.add((Category)v.getTag());
                            }
                        }
                    });

                    // Only an odd total leaves the last row without a right-hand entry. That cell
                    // is hidden with GONE rather than left blank.
                    if(i * 2 + 1 < list.size()) {
                        item = list.get(i * 2 + 1);
                        categoryRight.setText(item.getCategoryName());
                        categoryRight.setTag(item);

                        for (int id : favorList) {
                            if (id == item.getCategoryId()) {
                                categoryRight.setSelected(true);
                                selectedList.add(item);
                            }
                        }
                        categoryRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.isSelected()) {
                                    v.setSelected(false);
                                    selectedList.remove(v.getTag());
                                } else {
                                    v.setSelected(true);
                                    selectedList.add((Category) v.getTag());
                                }
                            }
                        });
                    }else{
                        categoryRight.setVisibility(View.GONE);
                    }

                    categoryListView.addView(view);
                }
            }else if(msg.what == HandlerMessage.USER_UPDATE_ACTION){
                //更新用户信息
                if(dialog.isShowing()){
                    dialog.hide();
                }

                // Reply from saveFavor's worker thread. On success the local user was already
                // updated there, so this only reports RESULT_OK and closes.
                CnMessage data = (CnMessage)msg.obj;
                if(data.isSuccess()){
                    setResult(RESULT_OK);
                    UserSetFavorActivity.this.finish();
                }else {
                    ToastUtils.showToast(data.getMsg());
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_favor);
        TextView titleCenter = (TextView)findViewById(R.id.title_center);
        titleCenter.setText(Globals.getResourceString(R.string.user_set_favor_title));
        titleLeft = (LinearLayout)findViewById(R.id.title_left);
        titleRight = (TextView)findViewById(R.id.title_right);
        titleRight.setText(Globals.getResourceString(R.string.save_btn_text));
        categoryListView = (LinearLayout)findViewById(R.id.categoryListView);
        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        dialog = new LoadingDialog(this);
        dialog.show();

        new DataTask().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                saveFavor();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here releases the dialog window along with the activity; the handler only
        // hides it.
        dialog.dismiss();
    }

    /**
     * Joins the selected ids into a comma-separated string and posts it as the favor field of
     * User/UpdateInfo. With nothing selected, it shows a toast and sends nothing.
     */
    private void saveFavor(){
        if(selectedList.size() > 0){
            StringBuilder sb = new StringBuilder();
            StringBuilder nameBuilder = new StringBuilder();

            for(Category item : selectedList){
                sb.append(item.getCategoryId());
                sb.append(",");
                nameBuilder.append(item.getCategoryName());
                nameBuilder.append(",");
            }

            // Drops the trailing comma from both strings. For example, ids 3 and 5 build "3,5,"
            // and end as "3,5".
            if(sb.length() > 0){
                sb.deleteCharAt(sb.length() - 1);
                nameBuilder.deleteCharAt(nameBuilder.length() - 1);//移除最后的“,”
            }

            final String ids = sb.toString();
            final String idNames = nameBuilder.toString();

            dialog.setLoadingText(Globals.getResourceString(R.string.saving_text));
            dialog.show();
            new Thread(){
                @Override
                public void run() {
                    Map<String, String> paras = new HashMap<String, String>();
                    Globals.putAction("User/UpdateInfo", paras);
                    paras.put("favor",ids);

                    CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,paras);
                    // The user's favor ids and names are changed and stored only after the server
                    // accepts them, so a failed request leaves local data as it was. The reply
                    // reaches the handler in either case.
                    if(msg.isSuccess()){
                        User user = CnApplication.getInstance().getCurrentUser();
                        user.setFavor(ids);
                        user.setFavorName(idNames);
                        user.updateAll("userId=?",Integer.toString(user.getUserId()));
                    }
                    handler.sendMessage(handler.obtainMessage(HandlerMessage.USER_UPDATE_ACTION, msg));
                }
            }.start();
        }else{
            ToastUtils.showToast(R.string.user_set_favor_empty);
        }
    }

    /**
     * Chooses where the categories come from. A null list on the application triggers a
     * VideoCategory/coach request, and each outcome is posted to the handler under its own message
     * code.
     */
    private class DataTask extends Thread
    {
        @Override
        public void run() {
            List<Category> list = CnApplication.getInstance().getCategoryList();

            if(list == null){
                Map<String, String> paras = new HashMap<String, String>();
                Globals.putAction("VideoCategory/coach",paras);
                CnMessage msg = HttpHelper.postData(UrlConfig.HTTP,paras);

                handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_CATEGORY_LIST_GET_ACTION, msg));
            }else {
                handler.sendMessage(handler.obtainMessage(HandlerMessage.COACH_CATEGORY_LIST_GET_LOCAL_ACTION, list));
            }
        }
    }
}
