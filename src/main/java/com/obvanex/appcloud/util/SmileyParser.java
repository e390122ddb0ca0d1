/*
 * Replaces emoticon texts in a string with inline images. init builds the one shared instance from
 * the classic_smiley_texts array and the drawable ids in SmileyIds, pairing them by index into a
 * map and joining all texts into one regex. toSmileySpannable then puts an ImageSpan over each
 * match. getInstance returns null until init has run.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.obvanex.appcloud.app_appdiy3839.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该类用于表情解析 Class used for parsing Smileys out of a Spannable
 */
public final class SmileyParser {
    private static SmileyParser instance;

    public static SmileyParser getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new SmileyParser(context);
    }

    private final Context context;
    private final String[] smileyTexts;
    private final HashMap<String, Integer> smileyToRes;// 表情文字到图片资源id的映射

    private final Pattern smileyPattern;

    private SmileyParser(Context context) {
        this.context = context;
        // This array's order must line up with SmileyIds.resIds, since the i-th text is mapped to
        // the i-th drawable.
        String[] texts = this.context.getResources().getStringArray(R.array.classic_smiley_texts);
        String[] copy = new String[texts.length];
        System.arraycopy(texts, 0, copy, 0, texts.length);
        smileyTexts = copy;
        smileyToRes = buildSmileyToRes();
        // Built after smileyTexts is assigned, since both builders read it.
        smileyPattern = buildSmileyPattern();
    }

    public HashMap<String, Integer> getSmileyToRes() {
        return smileyToRes;
    }

    private HashMap<String, Integer> buildSmileyToRes() {
        // Fails at init when the two arrays differ in length, because pairing by index would
        // otherwise map texts to the wrong images.
        if (SmileyIds.resIds.length != smileyTexts.length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(smileyTexts.length);
        for (int i = 0; i < smileyTexts.length; i++) {
            // A duplicated text keeps the drawable of its last occurrence.
            smileyToRes.put(smileyTexts[i], SmileyIds.resIds[i]);
        }
        Log.i("--dddd", "buildSmileyToRes = " + smileyToRes.size());
        return smileyToRes;
    }

    private Pattern buildSmileyPattern() {
        StringBuilder patternString = new StringBuilder();
        patternString.append('(');// 括号在正则表达式是分组中用的
        for (String s : smileyTexts) {
            // Pattern.quote makes brackets and other regex characters match literally. At any
            // position the first alternative that matches wins, so a text listed before a longer
            // text that begins with it hides the longer one.
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Turns the trailing bar into the closing parenthesis, e.g. texts A and B give (A|B). An
        // empty array would leave only ")", which does not compile.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");//去掉最后一个|
        return Pattern.compile(patternString.toString());
    }

    /**
     * 将输出的string中含有的表情符号转换为图片
     *
     * @param cs
     *            要转换的文字
     * @return 已转换有图片的spannable
     */
    public SpannableString toSmileySpannable(CharSequence cs) {
        // Null or empty input returns null, not an empty spannable.
        if (TextUtils.isEmpty(cs)) {
            return null;
        }
        String smiled = "";
        if (TextUtils.isEmpty(cs)) {
            smiled = "";
        } else {
            // Cuts a trailing [ that has no ] after it, e.g. ok[ab becomes ok, so a half-typed
            // emoticon does not show as text.
            smiled = cs.toString().replaceAll("\\[[^]]*$", "");//去掉残留的不完整表情  [/e  
        }
        SpannableString spannable = new SpannableString(smiled);
        Matcher matcher = smileyPattern.matcher(smiled);
        while (matcher.find()) {
            // Every match is one of the map's keys, because the pattern was built from the same
            // texts, so this lookup does not return null.
            int resId = smileyToRes.get(matcher.group());
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the image span.
            spannable.setSpan(new ImageSpan(context, resId ,ImageSpan.ALIGN_BOTTOM), matcher.start(),
                    matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    static final class SmileyIds {
        /**
         * Drawable ids in the order of classic_smiley_texts; buildSmileyToRes checks their count
         * against that array.
         */
        private static final int[] resIds = {R.drawable.ic_weixiao, R.drawable.ic_piezui, R.drawable.ic_se, R.drawable.ic_fadai,
            R.drawable.ic_deyi, R.drawable.ic_liulei, R.drawable.ic_haixiu, R.drawable.ic_bizui, R.drawable.ic_shui, R.drawable.ic_daku,
            R.drawable.ic_ganga, R.drawable.ic_fanu, R.drawable.ic_tiaopi, R.drawable.ic_ciya, R.drawable.ic_jingya, R.drawable.ic_nanguo,
            R.drawable.ic_ku, R.drawable.ic_lenghan, R.drawable.ic_zhuakuang, R.drawable.ic_tu, R.drawable.ic_touxiao, R.drawable.ic_keai,
            R.drawable.ic_baiyan, R.drawable.ic_aoman, R.drawable.ic_jie, R.drawable.ic_kun, R.drawable.ic_jingkong, R.drawable.ic_liuhan,
            R.drawable.ic_hanxiao, R.drawable.ic_dabing, R.drawable.ic_fendou, R.drawable.ic_zhouma, R.drawable.ic_yiwen, R.drawable.ic_xu,
            R.drawable.ic_yun, R.drawable.ic_zhemo, R.drawable.ic_kulou, R.drawable.ic_qiaoda, R.drawable.ic_zaijian, R.drawable.ic_cahan,
            R.drawable.ic_koubi, R.drawable.ic_guzhang, R.drawable.ic_qiudale, R.drawable.ic_huaixiao, R.drawable.ic_zuohengheng,
            R.drawable.ic_youhengheng, R.drawable.ic_haqian, R.drawable.ic_bishi, R.drawable.ic_weiqu, R.drawable.ic_yinxian,
            R.drawable.ic_qinqin, R.drawable.ic_xia, R.drawable.ic_kelian, R.drawable.ic_caidao, R.drawable.ic_xigua, R.drawable.ic_lanqiu,
            R.drawable.ic_pingpang, R.drawable.ic_fan, R.drawable.ic_zhutou, R.drawable.ic_meigui, R.drawable.ic_diaoxie,
            R.drawable.ic_shiai, R.drawable.ic_aixin, R.drawable.ic_xinsui, R.drawable.ic_dangao, R.drawable.ic_shandian,
            R.drawable.ic_zuqiu, R.drawable.ic_bianbian, R.drawable.ic_yueliang, R.drawable.ic_taiyang, R.drawable.ic_liwu,
            R.drawable.ic_yongbao, R.drawable.ic_qiang, R.drawable.ic_ruo, R.drawable.ic_woshou, R.drawable.ic_shengli,
            R.drawable.ic_baoquan, R.drawable.ic_gouyin, R.drawable.ic_quantou, R.drawable.ic_chajin, R.drawable.ic_aini, R.drawable.ic_no,
            R.drawable.ic_ok, R.drawable.ic_bianpao, R.drawable.ic_denglong, R.drawable.ic_dengpao, R.drawable.ic_baojin, R.drawable.ic_gouwu,
            R.drawable.ic_lazhu, R.drawable.ic_lihua, R.drawable.ic_naozhong, R.drawable.ic_qiche, R.drawable.ic_xi, R.drawable.ic_xiongmao};
    }

}
