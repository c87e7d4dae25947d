/*
 * Lets the user choose system, Chinese or English as the app language and marks the choice with a
 * check drawable on the right of its button. initData marks the choice saved under "morelang", and
 * tapping an option only moves the mark and sets selectedLang. Nothing takes effect until save is
 * pressed: saveLanguage maps the choice to a LocaleUtils type, applies and persists it, and then
 * leaves either through LocaleUtils' navigation or by opening LoginActivity.
 */
package com.meltatec.NSSA.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.meltatec.NSSA.R;
import com.meltatec.NSSA.base.BaseActivity;
import com.meltatec.NSSA.utlis.LocaleUtils;
import com.meltatec.NSSA.utlis.SpHelper;

public class MoreLanguageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This stays empty until an option is tapped, so pressing save first opens LoginActivity and
     * changes nothing.
     */
    public String selectedLang = "";
    public Button chineseButton;
    public Button englishButton;
    public Button systemButton;
    public Button saveButton;
    public Drawable img_off;

    @Override
    public int getLayoutId() {
        return R.layout.activity_more_language;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {

        findViewById(R.id.iv_back).setOnClickListener(this);
        saveButton = findViewById(R.id.save_lang);
        saveButton.setOnClickListener(this);
        systemButton = findViewById(R.id.system);
        systemButton.setOnClickListener(this);
        chineseButton = findViewById(R.id.chinese);
        chineseButton.setOnClickListener(this);
        englishButton = findViewById(R.id.english);
        englishButton.setOnClickListener(this);

        // The bounds are set by hand because setCompoundDrawables draws with the drawable's
        // current bounds and does not size it on its own.
        img_off = getResources().getDrawable(R.drawable.ic_selected);
        img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
        String morelang = SpHelper.getString("morelang");
        // An empty preference, meaning nothing has been saved yet, is treated like "system"; any
        // other unknown value marks no button.
        switch (morelang) {
            case "system":
            case "":
                systemButton.setCompoundDrawables(null, null, img_off, null);
                break;
            case "chinese":
                chineseButton.setCompoundDrawables(null, null, img_off, null);
                break;
            case "english":
                englishButton.setCompoundDrawables(null, null, img_off, null);
                break;
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.save_lang:
                saveLanguage(selectedLang);
                break;
            case R.id.system:
                // Each option clears the other two marks so that only one button shows the check.
                selectedLang = "system";
                //设置图片
                chineseButton.setCompoundDrawables(null, null, null, null);
                systemButton.setCompoundDrawables(null, null, img_off, null);
                englishButton.setCompoundDrawables(null, null, null, null);
                break;
            case R.id.chinese:
                selectedLang = "chinese";
                //设置图片
                systemButton.setCompoundDrawables(null, null, null, null);
                chineseButton.setCompoundDrawables(null, null, img_off, null);
                englishButton.setCompoundDrawables(null, null, null, null);
                break;
            case R.id.english:
                selectedLang = "english";
                systemButton.setCompoundDrawables(null, null, null, null);
                englishButton.setCompoundDrawables(null, null, img_off, null);
                chineseButton.setCompoundDrawables(null, null, null, null);
                break;
        }
    }

    public void saveLanguage(String language) {
        // The names map to the LocaleUtils types system 0, english 1 and chinese 2; "morelang" is
        // written only after applyLanguage returns.
        switch (language) {
            case "system":
                //首先更新图标
                systemButton.setCompoundDrawables(null, null, img_off, null);
                //更新语言系统默认的
                applyLanguage(0);
                //保存到持久化
                SpHelper.putString("morelang", "system");
                break;
            case "chinese":
                //首先更新图标
                chineseButton.setCompoundDrawables(null, null, img_off, null);
                //更新语言简体中文
                applyLanguage(2);
                //保存到持久化
                SpHelper.putString("morelang", "chinese");
                break;
            case "english":
                //首先更新图标
                englishButton.setCompoundDrawables(null, null, img_off, null);
                //更新语言英文
                applyLanguage(1);
                //保存到持久化
                SpHelper.putString("morelang", "english");
                break;
            // With no selection, the screen moves straight to LoginActivity without saving.
            case "":
                startActivity(new Intent(this,LoginActivity.class));
                break;
        }
    }


    /**
     * Compares the type with the current language first. When it differs, the locale is applied
     * and saved and LocaleUtils handles navigation; when it matches, the type is only saved and
     * LoginActivity is opened.
     */
    public final void applyLanguage(int langType) {
        boolean isSameLanguage = LocaleUtils.isSameLanguage(this, langType);
        if (!isSameLanguage) {
            LocaleUtils.applyLocale(this, langType);
            LocaleUtils.saveLanguage(this, langType);
            LocaleUtils.navigateAfterLocaleChange(this);
        } else {
            LocaleUtils.saveLanguage(this, langType);
            startActivity(new Intent(this,LoginActivity.class));
        }
    }
}
