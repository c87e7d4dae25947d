/*
 * Lists the country dialing codes that the caller supplies and stores the user's choice in
 * preferences before closing. loadCountryCodes pairs two parallel lists from the intent extras
 * into models with a "+" prefix, and initData binds them to a vertical RecyclerView. An item click
 * writes both the code string and the list position, so the screen that opened this one can read
 * them after it finishes.
 */
package com.meltatec.NSSA.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltatec.NSSA.R;
import com.meltatec.NSSA.base.BaseActivity;
import com.meltatec.NSSA.model.CountryCodeSelectModel;
import com.meltatec.NSSA.utlis.PrefKeys;
import com.meltatec.NSSA.utlis.SpHelper;

import java.util.ArrayList;
import java.util.List;

import adapter.CountryCodeAdapter;

public class MobileNumberSelectionActivity extends BaseActivity implements View.OnClickListener {
    public RecyclerView recyclerView;
    public CountryCodeAdapter adapter;
    public List<CountryCodeSelectModel> countryList = new ArrayList<>();
    @Override
    public int getLayoutId() {
        return R.layout.activity_mobile_number_selection;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {

        // The list is filled before the adapter is built, so all rows are present when the list
        // first appears.
        loadCountryCodes();

        recyclerView = findViewById(R.id.recycleView_CountryCode);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CountryCodeAdapter(countryList);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new CountryCodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String countryCode, String countryName) {
                // The stored code includes the "+" prefix, and the position follows the order of
                // the extras lists.
                SpHelper.putString(PrefKeys.mobileNumberSelectionKey,countryCode);
                SpHelper.putInt(PrefKeys.countryCodeKey,position);
                finish();
            }
        });

        findViewById(R.id.iv_finish).setOnClickListener(this);

    }

    public void loadCountryCodes() {
        // Expects the extras "countryCodeSum" and "countryNameSum" as lists in matching order;
        // each name is read at the same index as its code, so the name list must be at least as
        // long as the code list. For example, code 86 becomes "+86".
        Bundle bundle = getIntent().getExtras();
        ArrayList countryCodeList = (ArrayList) bundle.getSerializable("countryCodeSum");
        ArrayList countryCodeNameList = (ArrayList) bundle.getSerializable("countryNameSum");
        // An empty code list leaves countryList empty, and the screen shows no rows.
        if (countryCodeList.size() > 0) {
            for (int i = 0; i < countryCodeList.size(); i++) {
                String countryCode = countryCodeList.get(i).toString();
                String countryName = countryCodeNameList.get(i).toString();
                countryList.add(new CountryCodeSelectModel("+"+countryCode, countryName));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_finish:
                finish();
                break;
        }
    }
}
