/*
 * Declares the Retrofit contract the app uses to talk to its backend. It covers warehouse shelves
 * and inventory, part details and prices, client carts and candidates, system logs, device
 * telemetry, login, and photos. Retrofit turns each method into an HTTP POST and converts the
 * response body into the matching class from the json package. Every method takes the User-Agent
 * as a per-call header, and most also carry device and language form fields, so callers supply
 * these on every request. Nothing is sent until the returned Call is executed or enqueued, and a
 * Call runs only once, so a retry needs clone().
 */
package eu.raldeza.raldeza.retrofit;

import eu.raldeza.raldeza.json.AddGalleryPhoto;
import eu.raldeza.raldeza.json.AddItemClient;
import eu.raldeza.raldeza.json.AgreementsGet;
import eu.raldeza.raldeza.json.AuthenticateUser;
import eu.raldeza.raldeza.json.CandidateAdd;
import eu.raldeza.raldeza.json.CheckLiveStatus;
import eu.raldeza.raldeza.json.CheckWarehouse;
import eu.raldeza.raldeza.json.CheckWithoutShelf;
import eu.raldeza.raldeza.json.ClientInfo;
import eu.raldeza.raldeza.json.GetGallery;
import eu.raldeza.raldeza.json.GetManufacturers;
import eu.raldeza.raldeza.json.InsertWarehouse;
import eu.raldeza.raldeza.json.InventoryEshopScan;
import eu.raldeza.raldeza.json.InventoryFinished;
import eu.raldeza.raldeza.json.InventoryGet;
import eu.raldeza.raldeza.json.InventoryScan;
import eu.raldeza.raldeza.json.InventoryTasks;
import eu.raldeza.raldeza.json.ItemPriceSet;
import eu.raldeza.raldeza.json.PartAbout;
import eu.raldeza.raldeza.json.PartsBy;
import eu.raldeza.raldeza.json.PhoneConfirm;
import eu.raldeza.raldeza.json.PositionsMark;
import eu.raldeza.raldeza.json.PostPartInfo;
import eu.raldeza.raldeza.json.RemoveItemClient;
import eu.raldeza.raldeza.json.RemovePhoto;
import eu.raldeza.raldeza.json.ScanItem;
import eu.raldeza.raldeza.json.SearchClients;
import eu.raldeza.raldeza.json.SeenCartItem;
import eu.raldeza.raldeza.json.SelectClient;
import eu.raldeza.raldeza.json.SendEmail;
import eu.raldeza.raldeza.json.SendLATLNG;
import eu.raldeza.raldeza.json.SetMainPhoto;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.json.SysLogsList;
import eu.raldeza.raldeza.json.SysLogsTypes;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit's create() implements this interface at runtime. Each path begins with a slash, so it
 * is resolved against the host of the base URL and replaces any path the base URL has. Form
 * methods add fields to the body in parameter order, and a null field value is left out rather
 * than sent empty.
 */
public interface APIInterface {

    /**
     * Sends a scanned shelf barcode with device and language, and the reply is read as
     * CheckWarehouse. The body follows the parameter order: device, barcode, language.
     */
    @FormUrlEncoded
    @POST("/api/warehouse/check/shelf/barcode")
    Call<CheckWarehouse> checking_warehouse(@Header("User-Agent") String useragent,
                                            @Field("device") String device,
                                            @Field("barcode") String barcode,
                                            @Field("language") String language);

    /**
     * Sends no item or shelf input, only device and language, so the CheckWithoutShelf reply
     * depends on nothing but the caller's identity.
     */
    @FormUrlEncoded
    @POST("/api/warehouse/assign/shelf/get/parts")
    Call<CheckWithoutShelf> without_shelf(@Header("User-Agent") String useragent,
                                          @Field("device") String device,
                                          @Field("language") String language);

    /**
     * view and barcode are declared before device here, unlike most methods, so the body starts
     * view=...&barcode=... before device and language.
     */
    @FormUrlEncoded
    @POST("/api/part/info/get")
    Call<PartAbout> get_information_about_part(@Header("User-Agent") String useragent,
                                               @Field("view") String view,
                                               @Field("barcode") String barcode,
                                               @Field("device") String device,
                                               @Field("language") String language);


    /**
     * The Java parameter version goes out under the field name current_version. Renaming the
     * parameter leaves the wire format unchanged; only the annotation sets the name.
     */
    @FormUrlEncoded
    @POST("/api/cart/list/parts/gather")
    Call<ClientInfo> get_client_info(@Header("User-Agent") String useragent,
                                     @Field("device") String device,
                                     @Field("current_version") String version,
                                     @Field("language") String language);

    /**
     * Pairs a part barcode with a shelf as plain strings. A null shelf drops the field from the
     * body entirely rather than sending an empty value.
     */
    @FormUrlEncoded
    @POST("/api/warehouse/assign/shelf")
    Call<InsertWarehouse> insert_warehouse(@Header("User-Agent") String useragent,
                                           @Field("barcode") String barcode,
                                           @Field("device") String device,
                                           @Field("shelf") String shelf,
                                           @Field("language") String language);

    /**
     * category travels as a String like shelf. If it is null, the field is omitted from the body
     * rather than sent as category= with no value.
     */
    @FormUrlEncoded
    @POST("/api/warehouse/inventory/shelf/get")
    Call<InventoryGet> inventory_get(@Header("User-Agent") String useragent,
                                     @Field("device") String device,
                                     @Field("shelf") String shelf,
                                     @Field("category") String category,
                                     @Field("language") String language);

    /**
     * Like without_shelf, this carries only device and language, and the reply is read as
     * InventoryTasks.
     */
    @FormUrlEncoded
    @POST("/api/warehouse/inventory/tasks/list/get")
    Call<InventoryTasks> inventory_tasks(@Header("User-Agent") String useragent,
                                         @Field("device") String device,
                                         @Field("language") String language);

    /**
     * Shares the shelf and sessionkey fields with inventory_finished. A caller that scans parts
     * and then finishes a shelf must keep both values between those calls.
     */
    @FormUrlEncoded
    @POST("/api/warehouse/inventory/part/scan")
    Call<InventoryScan> inventory_scan(@Header("User-Agent") String useragent,
                                       @Field("device") String device,
                                       @Field("shelf") String shelf,
                                       @Field("barcode") String barcode,
                                       @Field("sessionkey") String sessionkey,
                                       @Field("language") String language);


    /**
     * The path has no /api prefix, so this reaches a different URL from inventory_scan even though
     * the tails match. scan_result is an int sent as decimal text, so 1 becomes scan_result=1. No
     * shelf or sessionkey is sent.
     */
    @FormUrlEncoded
    @POST("/warehouse/inventory/part/scan")
    Call<InventoryEshopScan> inventory_eshop_scan(@Header("User-Agent") String useragent,
                                       @Field("device") String device,
                                       @Field("barcode") String barcode,
                                       @Field("scan_result") int scan_result,
                                       @Field("language") String language);


    /**
     * Takes the same shelf and sessionkey pair that inventory_scan sends, and the reply is read as
     * InventoryFinished.
     */
    @FormUrlEncoded
    @POST("/api/warehouse/inventory/shelf/finished")
    Call<InventoryFinished> inventory_finished(@Header("User-Agent") String useragent,
                                               @Field("device") String device,
                                               @Field("shelf") String shelf,
                                               @Field("sessionkey") String sessionkey,
                                               @Field("language") String language);


    /**
     * The filter fields are declared before the header, which is harmless because header position
     * has no effect. The body still starts with filter and then filter_by, followed by device and
     * language. The path lies outside /api.
     */
    @FormUrlEncoded
    @POST("/ecommerce/shop/orders/list/get/android")
    Call<PositionsMark> positions_mark(@Field("filter") String filter,
                                       @Field("filter_by") String filter_by,
                                       @Header("User-Agent") String useragent,
                                       @Field("device") String device,
                                       @Field("language") String language);

    /**
     * Returns GetManufacturers for device and language alone, with no search or paging fields.
     */
    @FormUrlEncoded
    @POST("/api/part/manufacturers/get")
    Call<GetManufacturers> get_manufacturers(@Header("User-Agent") String useragent,
                                             @Field("device") String device,
                                             @Field("language") String language);

    // Отправление расположения и параметров
    @FormUrlEncoded
    @POST("/api/device/identity/metadata/put")
    Call<SendLATLNG> send_latlng(@Header("User-Agent") String useragent,
                                       @Field("device") String device,
                                       @Field("LOCATION_LAT") String LOCATION_LAT,
                                       @Field("LOCATION_LNG") String LOCATION_LNG,
                                       @Field("GYROSCOPE_X") float GYROSCOPE_X,
                                       @Field("GYROSCOPE_Y") float GYROSCOPE_Y,
                                       @Field("GYROSCOPE_Z") float GYROSCOPE_Z,
                                       @Field("WORK_STATUS") String WORK_STATUS,
                                       @Field("language") String language);

    /**
     * Loads a cart by client_id. add_item, remove_item, seen_cart_item and scan_cart_item all take
     * the same client_id field, so one id string threads through the cart calls.
     */
    @FormUrlEncoded
    @POST("/api/clients/cart/get")
    Call<SelectClient> select_client(@Header("User-Agent") String useragent,
                                     @Field("device") String device,
                                     @Field("client_id") String client_id,
                                     @Field("language") String language);

    /**
     * Mirrors remove_item field for field, in the same order; only the path and the reply class
     * differ.
     */
    @FormUrlEncoded
    @POST("/api/clients/cart/add")
    Call<AddItemClient> add_item(@Header("User-Agent") String useragent,
                                       @Field("device") String device,
                                       @Field("client_id") String client_id,
                                       @Field("barcode") String barcode,
                                       @Field("language") String language);

    /**
     * Sends the same client_id and barcode pair as add_item, to the remove path, and reads the
     * reply as RemoveItemClient.
     */
    @FormUrlEncoded
    @POST("/api/clients/cart/remove")
    Call<RemoveItemClient> remove_item(@Header("User-Agent") String useragent,
                                       @Field("device") String device,
                                       @Field("client_id") String client_id,
                                       @Field("barcode") String barcode,
                                       @Field("language") String language);

    /**
     * phrase is free text. An empty string is still sent as phrase= with no value, while null
     * drops the field completely.
     */
    @FormUrlEncoded
    @POST("/api/clients/list/get")
    Call<SearchClients> search_clients(@Header("User-Agent") String useragent,
                                         @Field("device") String device,
                                         @Field("phrase") String phrase,
                                         @Field("language") String language);

    /**
     * Sends the part barcode and a target email in one form body. The email value is form-encoded
     * like any other field, so characters such as + and @ are percent-escaped.
     */
    @FormUrlEncoded
    @POST("/api/part/info/send/email")
    Call<SendEmail> send_email(@Header("User-Agent") String useragent,
                                @Field("device") String device,
                                @Field("barcode") String barcode,
                                @Field("email") String email,
                                @Field("language") String language);

    /**
     * selected_filters becomes one selected_filters[] pair per element: [2, 5] gives
     * selected_filters[]=2&selected_filters[]=5, and an empty list sends no such pair. The date is
     * split into three int fields, and take and filter_load_only_seen are ints sent as decimal
     * text.
     */
    @FormUrlEncoded
    @POST("/api/syslog/view/get")
    Call<SysLogsList> sys_logs(@Header("User-Agent") String useragent,
                               @Field("device") String device,
                               @Field("take") int take,
                               @Field("selected_filters[]") ArrayList<Integer> selected_filters,
                               @Field("calendar_date_year") int calendar_date_year,
                               @Field("calendar_date_month") int calendar_date_month,
                               @Field("calendar_date_day") int calendar_date_day,
                               @Field("filter_load_only_seen") int filter_load_only_seen,
                               @Field("language") String language);
    /**
     * The path has no /api prefix, unlike sys_logs and sys_notified. Only device and language are
     * sent.
     */
    @FormUrlEncoded
    @POST("/syslog/types/get")
    Call<SysLogsTypes> sys_logs_type(@Header("User-Agent") String useragent,
                               @Field("device") String device,
                               @Field("language") String language);

    /**
     * syslog_id is an int sent as decimal text, so an id of 57 goes out as syslog_id=57.
     */
    @FormUrlEncoded
    @POST("/api/syslog/record/notified")
    Call<SysItemNotified> sys_notified(@Header("User-Agent") String useragent,
                                       @Field("device") String device,
                                       @Field("syslog_id") int syslog_id,
                                       @Field("language") String language);

    /**
     * Carries client_id alone with no barcode, and shares the /api/cart/list/actions prefix with
     * scan_cart_item.
     */
    @FormUrlEncoded
    @POST("/api/cart/list/actions/seen")
    Call<SeenCartItem> seen_cart_item(@Header("User-Agent") String useragent,
                                         @Field("device") String device,
                                         @Field("client_id") String client_id,
                                         @Field("language") String language);


    /**
     * Adds a barcode to the client_id that seen_cart_item sends, and the reply is read as
     * ScanItem.
     */
    @FormUrlEncoded
    @POST("/api/cart/list/actions/scan")
    Call<ScanItem> scan_cart_item(@Header("User-Agent") String useragent,
                                         @Field("device") String device,
                                         @Field("client_id") String client_id,
                                         @Field("barcode") String barcode,
                                         @Field("language") String language);


    /**
     * by_type, id and parts_filter are all Strings, so a numeric id must be turned into text by
     * the caller. Any of them left null is omitted from the body.
     */
    @FormUrlEncoded
    @POST("/api/part/list/get/by")
    Call<PartsBy> get_parts_by(@Header("User-Agent") String useragent,
                                     @Field("device") String device,
                                     @Field("by_type") String by_type,
                                     @Field("id") String id,
                                     @Field("parts_filter") String parts_filter,
                                     @Field("language") String language);


    /**
     * Sends only identity fields to a path under /system/api rather than /api, and the reply is
     * read as CheckLiveStatus.
     */
    @FormUrlEncoded
    @POST("/system/api/check/status")
    Call<CheckLiveStatus> check_live_status(@Header("User-Agent") String useragent,
                               @Field("device") String device,
                               @Field("language") String language);



    // Запись информации о товаре
    @FormUrlEncoded
    @POST("/api/part/info/update")
    Call<PostPartInfo> post_part_info(@Header("User-Agent") String useragent,
                                  @Field("device") String device,
                                  @Field("part_id") String part_id,
                                  @Field("rating") String rating,
                                  @Field("comment") String comment,
                                  @Field("manufacturer_id") String manufacturer_id,
                                  @Field("manufacturer_code") String manufacturer_code,
                                  @Field("logistics") String logistics,
                                  @Field("language") String language);

    /**
     * The Java parameter from_phone goes out under the field name PHONE, the same name
     * candidate_add uses. VERIFICATION is an int, so a code typed as 0042 arrives as 42.
     */
    @FormUrlEncoded
    @POST("/api/clients/list/candidate/phone/confirm")
    Call<PhoneConfirm> phone_confirm(@Header("User-Agent") String useragent,
                                     @Field("device") String device,
                                     @Field("PHONE") String from_phone,
                                     @Field("VERIFICATION") int VERIFICATION,
                                     @Field("language") String language);

    /**
     * Fetches agreements with identity fields only. candidate_add later sends three agreement
     * fields, each as a String.
     */
    @FormUrlEncoded
    @POST("/api/clients/list/candidate/agreements/get")
    Call<AgreementsGet> get_agreements(@Header("User-Agent") String useragent,
                                                 @Field("device") String device,
                                                 @Field("language") String language);

    /**
     * The only method without a language field. user and password travel as form fields in the
     * POST body, not in the URL.
     */
    @FormUrlEncoded
    @POST("/authenticate/user")
    Call<AuthenticateUser> authenticate_user(@Header("User-Agent") String useragent,
                                             @Field("user") String user,
                                             @Field("password") String password,
                                             @Field("device") String device);

    /**
     * All eleven form values are Strings, including the three agreement values and
     * PERSON_SIGNATURE, so the caller decides their text form. The field names are upper case, and
     * only the annotations fix them on the wire.
     */
    @FormUrlEncoded
    @POST("/api/clients/list/candidate/add")
    Call<CandidateAdd> candidate_add(@Header("User-Agent") String useragent,
                                     @Field("device") String device,
                                     @Field("PSEUDO") String PSEUDO,
                                     @Field("NAME") String NAME,
                                     @Field("PHONE") String PHONE,
                                     @Field("ADDRESS") String ADDRESS,
                                     @Field("EMAIL") String EMAIL,
                                     @Field("EMAIL_USAGE_AGREEMENTS") String EMAIL_USAGE_AGREEMENTS,
                                     @Field("AGREEMENT_PERSONAL_DATA_MANAGEMENT") String AGREEMENT_PERSONAL_DATA_MANAGEMENT,
                                     @Field("AGREEMENT_PERSONAL_DATA_USAGE") String AGREEMENT_PERSONAL_DATA_USAGE,
                                     @Field("PERSON_SIGNATURE") String PERSON_SIGNATURE,
                                     @Field("language") String language);

    /**
     * The only form method without a device field. The parameter is named return_f because return
     * is a reserved word in Java, but it is still sent as return. image_width is a String, so a
     * width of 640 is passed as "640".
     */
    @FormUrlEncoded
    @POST("/media/photo/part/get")
    Call<GetGallery> get_gallery(@Header("User-Agent") String useragent,
                                 @Field("part_identifier") String part_identifier,
                                 @Field("image_width") String image_width,
                                 @Field("get_part_data") String get_part_data,
                                 @Field("from_source") String from_source,
                                 @Field("return") String return_f,
                                 @Field("photo_id") String photo_id,
                                 @Field("language") String language);

    /**
     * Identifies the photo by photo_id and the part it belongs to by part_id, both in the same
     * body.
     */
    @FormUrlEncoded
    @POST("/media/photo/remove")
    Call<RemovePhoto> remove_photo(@Header("User-Agent") String useragent,
                                 @Field("device") String device,
                                 @Field("photo_id") String photo_id,
                                 @Field("part_id") String part_id,
                                 @Field("language") String language);


    /**
     * Names the photo image_id here, while remove_photo and get_gallery use photo_id. The
     * annotation alone sets the name sent.
     */
    @FormUrlEncoded
    @POST("/media/photo/makemain")
    Call<SetMainPhoto> set_main(@Header("User-Agent") String useragent,
                                   @Field("device") String device,
                                   @Field("image_id") String image_id,
                                   @Field("language") String language);


    /**
     * price is an int with currency as separate text, so a fractional amount such as 12.5 cannot
     * be passed through this parameter.
     */
    @FormUrlEncoded
    @POST("/api/part/price/set")
    Call<ItemPriceSet> set_price(@Header("User-Agent") String useragent,
                                 @Field("device") String device,
                                 @Field("barcode") String barcode,
                                 @Field("price") int price,
                                 @Field("currency") String currency,
                                 @Field("language") String language);

    @Multipart
    @POST("/media/photo/upload")
    Call<AddGalleryPhoto> add_gallery_photo(@Header("User-Agent") String useragent,
                                           @Part("device") String device,
                                           @Part("category") String category,
                                           @Part("blob") String blob,
                                           @Part("part_id") String part_id,
                                           @Part("photo_id") String photo_id,
                                           @Part("action") String action,
                                           @Part("language") String language);

    /**
     * Posts to the same upload path as add_gallery_photo. Instead of part_id and photo_id it sends
     * eshop_id, eshop_order_number and sku, with eshop_id placed before category.
     */
    @Multipart
    @POST("/media/photo/upload")
    Call<AddGalleryPhoto> add_position_photo(@Header("User-Agent") String useragent,
                                           @Part("device") String device,
                                           @Part("eshop_id") String eshop_id,
                                           @Part("category") String category,
                                           @Part("blob") String blob,
                                           @Part("eshop_order_number") String eshop_order_number,
                                           @Part("sku") String sku,
                                           @Part("action") String action,
                                           @Part("language") String language);

}
