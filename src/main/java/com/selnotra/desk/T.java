/*
 * Holds a fixed table of English and Arabic phrase pairs under short keys, filled once by the
 * static initializer and only read afterwards. The shared flag ar picks which half of each pair t
 * returns and which direction orientation reports, so one flip changes every later lookup without
 * rebuilding the table. Some texts carry %d or %s placeholders that t returns unfilled, and one
 * entry packs the weekday names into a single comma-separated string. A key with no entry comes
 * back from t unchanged, so a missing text shows as its key instead of failing.
 */
package com.selnotra.desk;

import java.awt.ComponentOrientation;
import java.util.HashMap;
import java.util.Map;

/**
 * English / Arabic texts for the desk app. t("today") returns "Today" in English mode and
 * the Arabic text in Arabic mode; one switch flips every screen.
 */
public final class T {
    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private T() { }

    /** true = Arabic mode. */
    public static volatile boolean ar = false;

    /** Key -> {English text, Arabic text}. */
    private static final Map<String, String[]> TEXTS = new HashMap<>();

    static {
        // Keys are distinct even where the texts match: today, day and period_today share the same
        // Arabic word but stay separate entries, so each can be changed on its own.
        p("today", "Today", "اليوم");
        p("day", "Day", "اليوم");
        p("mobile", "Mobile", "الموبايل");
        p("qr_hint", "This QR never changes. Customers use their own mobile data.",
                "هذا الرمز لا يتغير. العملاء يستخدمون إنترنت الموبايل.");
        p("both", "Both", "وجهين");
        p("one", "One", "وجه");
        p("sub_until", "Subscription until", "الاشتراك حتى");
        p("sub_ended", "SUBSCRIPTION ENDED – customers can't upload",
                "انتهى الاشتراك – لا يمكن للعملاء الرفع");
        p("reports", "Reports", "التقارير");
        p("jobs", "jobs", "طلبات");
        p("pages", "pages", "صفحات");
        p("waiting", "WAITING", "بالانتظار");

        // Server status
        p("online", "● Online", "● متصل");
        p("offline", "● Offline – check internet",
                "● غير متصل – تحقق من الإنترنت");

        p("prices_sizes", "Prices & sizes", "الأسعار والأحجام");
        p("settings", "Settings", "الإعدادات");
        p("staff", "Staff", "الموظفون");
        p("switch_user", "Switch user", "تبديل المستخدم");

        // Customer QR screen
        p("display", "Customer display", "شاشة العميل");
        p("scan_to_print", "Customers scan to print", "العملاء يمسحون للطباعة");
        p("save_display_qr", "Save QR for display…", "حفظ رمز QR للشاشة…");
        p("save_poster", "Save A4 poster (PNG)", "حفظ ملصق A4");
        p("print_poster", "Print A4 poster", "طباعة ملصق A4");
        p("copy_link", "Copy customer link", "نسخ رابط العملاء");

        p("approve_print", "Approve & Print", "موافقة وطباعة");
        p("reject", "Reject", "رفض");
        p("preview", "Preview", "معاينة");
        p("print_again", "Print again", "إعادة الطباعة");
        p("whatsapp_ready", "WhatsApp: ready", "واتساب: جاهز");

        // Collect-at-pickup flow
        p("money_print", "Money received – Print", "تم استلام المبلغ – اطبع");
        p("paid_print", "Paid online – Print", "مدفوع إلكترونياً – اطبع");
        p("later", "Later", "لاحقاً");
        p("take", "Take (KWD):", "المبلغ (د.ك):");
        p("paid_online", "PAID ONLINE (KNET)", "مدفوع إلكترونياً (كي نت)");

        p("extras", "Extra services", "خدمات إضافية");
        p("do_by_hand", "do by hand", "تنفيذ يدوي");
        p("price_changed", "Price changed – will show in reports",
                "تم تغيير السعر – سيظهر في التقارير");

        // Table column headers
        p("col_code", "Code", "الرقم");
        p("col_time", "Time", "الوقت");
        p("col_customer", "Customer", "العميل");
        p("col_files", "Files", "الملفات");
        p("col_pages", "Pages", "الصفحات");
        p("col_type", "Type", "النوع");
        p("col_kwd", "KWD", "د.ك");
        p("col_status", "Status", "الحالة");
        p("col_by", "By", "بواسطة");

        // Status words
        p("st_WAITING", "WAITING – take money", "بانتظار الدفع");
        p("st_PAID", "PAID – print now", "مدفوع – اطبع الآن");
        p("st_PRINTING", "Printing…", "جاري الطباعة…");
        p("st_DONE", "Printed", "تمت الطباعة");
        p("st_FAILED", "FAILED – print again", "فشلت – أعد الطباعة");
        p("st_REJECTED", "Rejected", "مرفوض");

        // Login & reports
        p("enter_pin", "Enter your PIN", "أدخل الرقم السري");
        p("wrong_pin", "Wrong PIN", "رقم سري خاطئ");
        p("owner_pin", "Owner PIN needed", "مطلوب الرقم السري للمالك");
        p("period_today", "Today", "اليوم");
        p("period_week", "This week", "هذا الأسبوع");
        p("period_month", "This month", "هذا الشهر");
        p("period_custom", "Choose dates…", "اختر التاريخ…");
        p("export_excel", "Export Excel", "تصدير إكسل");
        p("day_end", "Print day-end report", "طباعة تقرير نهاية اليوم");

        // Report sections
        p("total_sales", "Total sales", "إجمالي المبيعات");
        p("jobs_printed", "Jobs printed", "الطلبات المطبوعة");
        p("pages_printed", "Pages printed", "الصفحات المطبوعة");
        p("avg_job", "Average per job", "متوسط الطلب");
        p("sales_per_day", "Sales per day (KWD)", "المبيعات اليومية (د.ك)");
        p("by_service", "By service", "حسب الخدمة");
        p("by_staff", "By staff", "حسب الموظف");
        p("daily_summary", "Daily summary", "ملخص يومي");
        p("documents", "Documents", "المستندات");
        p("photo_prints", "Photo prints", "طباعة الصور");
        p("id_photos", "ID / passport photos", "صور البطاقة / الجواز");
        p("busy_hours", "Busy hours", "ساعات الذروة");
        p("price_changes", "Price changes", "تغييرات الأسعار");
        p("rejected", "Rejected", "مرفوض");
        p("knet", "Paid online (KNET)", "مدفوع إلكترونياً");
        p("bw", "B&W", "أبيض وأسود");
        p("colour", "Colour", "ملون");

        p("language", "Language", "اللغة");
        p("shop_page", "Shop page", "صفحة المحل");
        p("select_all", "Select all", "تحديد الكل");
        // t returns the pattern itself, so String.format(t("n_selected"), 3) gives "3 selected" in
        // English mode and the Arabic pattern with 3 in place of %d in Arabic mode.
        p("n_selected", "%d selected", "%d محدد");
        // The English and Arabic patterns both have %d before %s, and they must stay in that
        // order, because one argument list, a count and then a total, fills whichever text is
        // returned.
        p("multi_print", "Print %d orders?\nTotal: %s KWD\n\nPress Yes only when the money is received.",
                "طباعة %d طلبات؟\nالمجموع: %s د.ك\n\nاضغط نعم فقط بعد استلام المبلغ.");
        p("multi_reject", "Reject %d orders?", "رفض %d طلبات؟");
        p("multi_again", "Print %d orders again?", "إعادة طباعة %d طلبات؟");
        p("none_fit", "None of the ticked orders can do this.",
                "لا يوجد طلب محدد يناسب هذا الإجراء.");

        // Order code stamp on printed pages
        p("stamp_label", "Order code on printed pages (small label, bottom-right corner):",
                "رقم الطلب على الأوراق المطبوعة (ملصق صغير أسفل اليمين):");
        p("stamp_off", "Off", "إيقاف");
        p("stamp_first", "First page of each file", "أول صفحة من كل ملف");
        p("stamp_all", "Every page", "كل الصفحات");
        p("pay_later_print", "Print now – pay on pickup", "اطبع الآن – الدفع عند الاستلام");
        p("st_NOTPAID", "Ready – NOT PAID", "جاهز – غير مدفوع");
        p("st_COLLECTED", "Paid & collected", "مدفوع ومستلم");
        p("at_shop", "At the shop now", "في المحل الآن");
        // Both texts put the time (%s) before the minutes (%d), so the same two arguments fit
        // either language.
        p("coming_at", "Coming at %s (in %d min)", "يصل الساعة %s (بعد %d دقيقة)");

        // Printed-but-unpaid pile
        p("unpaid_btn", "Not paid yet (%d) – %s KWD", "غير مدفوع (%d) – %s د.ك");
        p("unpaid_title", "Printed – not paid yet", "مطبوع – لم يُدفع بعد");
        p("collect_btn", "Paid & collected", "دفع واستلم");
        p("forget_btn", "Not coming – remove", "لن يأتي – حذف");
        p("unpaid_none", "Nothing unpaid", "لا يوجد مبالغ غير مدفوعة");

        p("share_wa", "Share shop link on WhatsApp", "شارك رابط المحل على واتساب");
        p("copy_share", "Copy message for Instagram", "نسخ رسالة لإنستغرام");
        p("auto_paid", "Print KNET-paid orders automatically (no button press)",
                "اطبع الطلبات المدفوعة بالكي نت تلقائياً");

        // Opening hours and shop page
        p("hours_title_app", "Opening hours", "أوقات الدوام");
        p("busy_off", "Normal (not busy)", "عادي (غير مزدحم)");
        // Only the wait in minutes (%d) is filled in; the word for minutes is already part of each
        // text.
        p("busy_n", "Busy – about %d min wait", "مزدحم – انتظار حوالي %d دقيقة");
        p("closed_hours", "Closed now (opening hours)", "مغلق الآن (أوقات الدوام)");
        p("page_message", "Message at the top of the customer page (optional, up to 200 characters)",
                "رسالة أعلى صفحة الزبون (اختياري، حتى ٢٠٠ حرف)");
        p("page_message_eg", "e.g. Closed Friday · A3 printer is not working today",
                "مثال: مغلق يوم الجمعة · طابعة A3 لا تعمل اليوم");
        p("use_hours", "Use opening hours – outside these times customers see \"Closed\" and when you open",
                "استخدم أوقات الدوام – خارجها يرى الزبون \"مغلق\" ومتى تفتح");
        p("open_day", "Open", "مفتوح");
        p("from", "From", "من");
        p("to", "To", "إلى");
        p("hours_hint", "Kuwait time, 24-hour clock, e.g. 08:00 and 22:30. Past midnight: 16:00 to 01:00.",
                "بتوقيت الكويت، نظام ٢٤ ساعة، مثال 08:00 و 22:30. بعد منتصف الليل: 16:00 إلى 01:00.");
        p("logo", "Shop logo (shown on the customer page)", "شعار المحل (يظهر في صفحة الزبون)");
        p("choose_logo", "Choose picture…", "اختر صورة…");
        p("remove_logo", "Remove logo", "حذف الشعار");
        p("no_logo", "No logo", "لا يوجد شعار");
        p("save", "Save", "حفظ");
        p("cancel", "Cancel", "إلغاء");
        p("saved_page", "Shop page saved – customers see it now",
                "تم حفظ صفحة المحل – الزبائن يرونها الآن");
        // Comma-separated day names, Sunday first
        p("days", "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday",
                "الأحد,الاثنين,الثلاثاء,الأربعاء,الخميس,الجمعة,السبت");
        p("update_ready", "A new version of SelnoTra is ready. Restart now?",
                "يوجد إصدار جديد من SelnoTra. إعادة التشغيل الآن؟");
    }

    /**
     * HashMap.put replaces any earlier pair with the same key, so if a key were registered twice,
     * the later call would win without any warning.
     */
    private static void p(String key, String english, String arabic) {
        TEXTS.put(key, new String[]{english, arabic});
    }

    /** The text for {@code key} in the current language, or the key itself when it has no entry. */
    public static String t(String key) {
        // get returns null both for an unknown key and for a null key, since HashMap accepts null
        // and no entry is stored under it.
        String[] texts = TEXTS.get(key);
        // A missing entry returns the key, so t(null) returns null. Otherwise ar picks the index:
        // t("save") gives "Save" when ar is false and "حفظ" when it is true, while t("nosuch")
        // gives "nosuch" in either mode.
        return texts == null ? key : ar ? texts[1] : texts[0];
    }

    /** The layout direction matching the current language. */
    public static ComponentOrientation orientation() {
        // The direction follows the same flag as t, so a layout built from a fresh orientation()
        // call matches text fetched at the same time.
        return ar ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;
    }
}
