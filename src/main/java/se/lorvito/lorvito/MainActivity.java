/*
 * Runs the app's main screen. The home view shows a date strip, a horizontal list of activity
 * types due on the chosen date and a work log that grows in pages of ten; the groups view shows a
 * group picker, its members and its types. All of it reads and writes the user model held by the
 * Global application, and onCreate closes the screen when that model is null. updateData fetches
 * work and groups through RemoteDB, reconciles them with Room on background threads, and hands the
 * results to the adapters on the UI thread through DiffUtil. Play Billing subscription state is
 * mirrored into a bought flag that gates the free tier.
 */
package se.lorvito.lorvito;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import se.lorvito.lorvito.db.AppDatabase;
import se.lorvito.lorvito.db.AttendantDB;
import se.lorvito.lorvito.db.DbGroupsLoadedListener;
import se.lorvito.lorvito.db.DbLoadedListener;
import se.lorvito.lorvito.db.DbWorkLoadedListener;
import se.lorvito.lorvito.db.GroupDB;
import se.lorvito.lorvito.db.LocalDB;
import se.lorvito.lorvito.db.RemoteDB;
import se.lorvito.lorvito.db.TypeDB;
import se.lorvito.lorvito.db.UserDB;
import se.lorvito.lorvito.db.WorkDB;
import se.lorvito.lorvito.misc.FormResultListener;
import se.lorvito.lorvito.misc.Google;
import se.lorvito.lorvito.misc.Groups;
import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Group;
import se.lorvito.lorvito.model.Type;
import se.lorvito.lorvito.model.UserStats;
import se.lorvito.lorvito.model.Work;

/**
 * The activity is its own PurchasesUpdatedListener and BillingClientStateListener, so setupBilling
 * can pass this for both the purchase callback and the connection callback.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Holds only the slice of the user's work that has been paged in so far, starting at ten
     * entries and growing by ten while scrolling.
     */
    WorklogAdapter worklogAdapter;
    /**
     * Shows the user's types filtered for selectedDate on the home view; its isEmpty callback also
     * refreshes the group view's empty placeholder.
     */
    GroupTypeAdapter upcomingWorkAdapter;
    /**
     * Starts as the current moment in onCreate and is replaced whenever a day is picked in the
     * date strip.
     */
    Date selectedDate;
    private ImageView userIcon;
    private DrawerLayout drawerLayout;
    private ConstraintLayout homeContainer;
    private LinearLayout groupMenu;
    private Button groupsButton;
    private Button homeButton;
    private Button settingsButton;
    Button inviteBtn;
    private Button groupMenuBtn;
    private Button closeGroupMenyBtn;
    private Button joinGroupBtn;
    private Button newGroupBtn;
    private Button leaveGroupBtn;
    private Button shopButton;
    /**
     * Stored, like shopDialog below, so that updatePurchases can dismiss whichever of them is open
     * once a purchase is recorded.
     */
    private AlertDialog userDialog;
    private AlertDialog shopDialog;
    private FloatingActionButton floatingActionButton;
    private TextView groupName;
    private ArrayAdapter<Group> groupAdapter;
    private RecyclerView groupUsersRV;
    private RecyclerView groupTypesRV;

    private Spinner groupPicker;
    /**
     * Applied to both the X and Y scale of the home button in onCreate.
     */
    private static float iconScale = 1.3f;

    private ConstraintLayout groupsContainer;
    private LinearLayout groupMenyContainer;
    private LinearLayout nothingToDo;
    private LinearLayout nothingToDoGroup;
    /**
     * Kept as a field because the close button's listener, created before the dialog exists,
     * dismisses it through this reference.
     */
    private AlertDialog settingsDialog;

    /**
     * The progress bar below the work log; when it scrolls into view the next page of work is
     * loaded, and it is hidden once the log is complete.
     */
    private ProgressBar loadingMore;

    private BillingClient billingClient;
    /**
     * The week flow and its details stay null until the product query in onBillingSetupFinished
     * returns, and showShopDialog hides an offer while its flow is null.
     */
    private BillingFlowParams prenumerationWeekFlow;
    private BillingFlowParams prenumerationYearFlow;
    private SkuDetails prenumerationWeekSku;
    private SkuDetails prenumerationYearSku;

    /**
     * No reconnect is attempted here, so after a disconnect the product fields keep whatever
     * values they already had.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }


    /**
     * Runs when startConnection finishes; the product query and the purchase check run only on an
     * OK response, so on failure both offers stay hidden and the bought flag is left as it is.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The BillingClient is set up, query the week and year subscription products.
            List<String> skuList = new ArrayList<> ();
            // The product ids come from string resources, and the callback below compares against
            // the same resources to decide which field a result belongs to.
            skuList.add(getResources().getString(R.string.wwm_week));
            skuList.add(getResources().getString(R.string.wwm_year));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            // The callback fills the week and year fields asynchronously, so a shop dialog opened
            // before it returns shows no offers.
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult2, skuDetailsList) -> {
                        // Process the result.
                        if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            // Each returned product gets its own flow parameters; a product
                            // matching neither resource id is built but never stored.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                BillingFlowParams prod = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                if (skuDetails.getSku().equals(getResources().getString(R.string.wwm_week))) {
                                    prenumerationWeekFlow = prod;
                                    prenumerationWeekSku = skuDetails;
                                }
                                if (skuDetails.getSku().equals(getResources().getString(R.string.wwm_year))) {
                                    prenumerationYearFlow = prod;
                                    prenumerationYearSku = skuDetails;
                                }
                            }
                        }
                    });

            // Reads the subscriptions the billing client already knows about, so the bought flag
            // is brought in line with the store each time the connection is set up.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> list = result.getPurchasesList();
            updatePurchases(list);
        }
    }

    /**
     * Also called with a null list when a flow fails or is cancelled; updatePurchases treats null
     * like an empty list, showing the shop button and clearing the bought flag.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // When a purchase is updated or bought.
        updatePurchases(purchases);
    }

    /**
     * Returns true as soon as it finds the first PURCHASED entry and schedules the unlock; a
     * non-empty list with only pending entries matches neither branch and changes nothing, and
     * null or empty input takes the lock path and returns false.
     */
    private boolean updatePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Purchases not yet acknowledged are acknowledged here, and the shared
                    // listener shows a thank-you toast when that succeeds.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams ackPurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(ackPurchaseParams, acknowledgePurchaseResponseListener);
                    }
                    // Room queries are made off the main thread, so the database update runs on a
                    // new thread and only the view changes hop back through runOnUiThread.
                    new Thread(() -> {
                        AppDatabase db = RoomDB();
                        UserDB userDB = db.userDao().get();
                        if (userDB != null) {
                            // The dialog dismissals and the shop button fade run only when a local
                            // user row exists, because they are inside the userDB null check.
                            runOnUiThread(() -> {
                                if (shopDialog != null)
                                    shopDialog.dismiss();
                                if (userDialog != null)
                                    userDialog.dismiss();

                                // The fade runs only when the button was visible, so repeated
                                // purchase updates do not replay the animation.
                                if (shopButton.getVisibility() != View.GONE) {
                                    shopButton.setVisibility(View.GONE);
                                    shopButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                                }
                            });
                            // The bought flag is set in three places in turn: the Room row, the
                            // in-memory user model that gates features, and then the remote record
                            // through the token update.
                            userDB.setBought(true);
                            ((Global) getApplication()).getUserModel().setBought(true);
                            db.userDao().update(userDB);
                        }
                        // The database is closed before the remote call; the call only needs the
                        // id and bought flag already read into userDB.
                        db.close();
                        if (userDB != null)
                            RemoteDB.updateFirebaseToken(null, userDB.getId(), userDB.isBought(), StartActivity.getVersionAndCountry(this), this);
                    }).start();
                    // Only the first PURCHASED entry is processed; the method returns before
                    // looking at the rest of the list.
                    return true;
                }
            }
        }
        // Reached with null, an empty list, or a list that held no PURCHASED entry; only the first
        // two show the shop button and clear the flag.
        if (purchases == null || purchases.isEmpty()) {
            if (shopButton.getVisibility() != View.VISIBLE) {
                shopButton.setVisibility(View.VISIBLE);
                shopButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            }
            // The Room row and the model are changed only when the flag was set, but the remote
            // token update is sent whenever a local user row exists.
            new Thread(() -> {
                AppDatabase db = RoomDB();
                UserDB userDB = db.userDao().get();
                if (userDB != null && userDB.isBought()) {
                    userDB.setBought(false);
                    ((Global) getApplication()).getUserModel().setBought(false);
                    db.userDao().update(userDB);
                }
                if (userDB != null)
                    RemoteDB.updateFirebaseToken(null, userDB.getId(), userDB.isBought(), StartActivity.getVersionAndCountry(this), this);
                db.close();
            }).start();
        }
        return false;
    }

    /**
     * Builds the billing client with pending purchases enabled and this activity as its purchase
     * listener, then connects; onBillingSetupFinished continues the setup once the connection is
     * made.
     */
    private void setupBilling() {
        // Establish connection to billing client.
        // Callback to implement: BillingClientStateListener
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The connection is asynchronous, so product and purchase queries wait for
        // onBillingSetupFinished rather than running here.
        billingClient.startConnection(this);
        // Acknowledgement callback
        acknowledgePurchaseResponseListener = billingResult -> {
            // Any response other than OK is silently ignored, and the purchase stays
            // unacknowledged until a later purchase update handles it.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Toast.makeText(this, getString(R.string.thankYouForPurchase), Toast.LENGTH_SHORT).show();
            }
        };
    }


    /**
     * Lists the members of the currently selected group; replaced whenever the picker selection
     * changes or groups are refreshed.
     */
    AttendantAdapter groupAttendantAdapter;
    /**
     * Stops the scroll listener from starting another page while one is in progress; updateWorkLog
     * clears it 500 ms after applying a page.
     */
    private boolean isLoadingMore = false;
    /**
     * Id of the group shown in the groups view and used as the default group for new types; null
     * when the user has no group, which hides invite and leave and blocks saving a type.
     */
    Integer selectedGroupId = null;
    /**
     * Wires every view and adapter, then starts a remote refresh through updateData; the views
     * referenced by later callbacks all exist once this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The layout is already set, but with no user model none of the views are wired and the
        // activity finishes at once.
        if (((Global) getApplication()).getUserModel() == null) {
            finish();
            return;
        }
        // Billing is set up after the model check, so an early finish leaves billingClient null
        // for onDestroy.
        setupBilling();

        // selectedDate must be set before the date strip and upcomingWorkAdapter below are
        // created, because both receive it.
        selectedDate = new Date();
        // FLAG_LAYOUT_NO_LIMITS lets the window draw outside the screen insets; onResume adds the
        // transparent status bar settings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        CoordinatorLayout layout = findViewById(R.id.snackCoordinatorLayout);

        RecyclerView dateRV = findViewById(R.id.dateRV);
        RecyclerView typeRV = findViewById(R.id.upcomingWorkRV);
        RecyclerView attendantRV = findViewById(R.id.publicWorklogRV);
        loadingMore = findViewById(R.id.loadingMore);
        userIcon = findViewById(R.id.user_icon);

        // Looks up the signed-in user's own Attendant in the attendant map by the user's id; the
        // avatar and the user dialog are wired only when it is found.
        Attendant user = ((Global) getApplication()).getUserModel() != null ? ((Global) getApplication()).getUserModel().getAttendantMap().get(((Global) getApplication()).getUserModel().getId()) : null;
        if (user != null) {
            // The avatar may still be downloading; the listener swaps it in with a fade when it
            // arrives, and an error leaves the default icon.
            if (user.getBitmapImage() == null) {
                // Image not loaded.
                user.addLoadedBitmapListener(new DbLoadedListener() {
                    @Override
                    public void loaded() {
                        // Loaded successfully
                        runOnUiThread(() -> {
                            userIcon.setImageBitmap(WorklogAdapter.getRoundedCornerBitmap(user.getBitmapImage()));
                            userIcon.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_fast));
                        });
                    }

                    @Override
                    public void error() {
                        // Failed to load
                    }
                });
            } else {
                // Image previously loaded
                userIcon.setImageBitmap(WorklogAdapter.getRoundedCornerBitmap(user.getBitmapImage()));
            }
            // Opening one's own user dialog is the route to changing the avatar, since only the
            // owner's icon tap calls changeImage.
            userIcon.setOnClickListener(v -> showUserDialog(user));
        }
        homeContainer = findViewById(R.id.homeContainer);
        nothingToDo = findViewById(R.id.nothingToDo);
        nothingToDoGroup = findViewById(R.id.nothingToDoGroup);
        groupsButton = findViewById(R.id.groupsButton);
        homeButton = findViewById(R.id.homeButton);
        shopButton = findViewById(R.id.shopButton);
        settingsButton = findViewById(R.id.settingsButton);
        groupMenuBtn = findViewById(R.id.menuBtn);
        groupName = findViewById(R.id.groupName);
        closeGroupMenyBtn = findViewById(R.id.closeGroupMenyBtn);
        groupMenu = findViewById(R.id.groupMenu);
        groupMenyContainer = findViewById(R.id.groupMenuContainer);

        // The shop, settings and close-menu buttons only open or hide their dialogs; all their
        // work is in the called methods.
        shopButton.setOnClickListener(view -> {
            showShopDialog();
        });

        settingsButton.setOnClickListener(view -> {
            showSettings();
        });

        closeGroupMenyBtn.setOnClickListener(view -> {
            hideGroupMenu();
        });

        // Toggles the group menu; when it opens the floating button is hidden so it does not cover
        // the menu, and hideGroupMenu shows it again.
        groupMenuBtn.setOnClickListener(view -> {
            groupMenu.setVisibility(groupMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (groupMenu.getVisibility() == View.VISIBLE) {
                floatingActionButton.setVisibility(View.GONE);

                // Invite and leave both send selectedGroupId to the server, so they are offered
                // only while a group is selected.
                if (selectedGroupId != null) {
                    inviteBtn.setVisibility(View.VISIBLE);
                    leaveGroupBtn.setVisibility(View.VISIBLE);
                } else {
                    inviteBtn.setVisibility(View.GONE);
                    leaveGroupBtn.setVisibility(View.GONE);
                }
                groupMenyContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fast_top_right));
                groupMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.only_fade_fast));
            }
        });



        // The group member and group type lists use vertical layouts; their adapters are attached
        // below.
        groupsContainer = findViewById(R.id.groupsContainer);
        groupUsersRV = findViewById(R.id.groupUsersRV);
        groupUsersRV.setLayoutManager(new LinearLayoutManager(this));

        groupTypesRV = findViewById(R.id.groupTypesRV);
        groupTypesRV.setLayoutManager(new LinearLayoutManager(this));

        // The anonymous subclass adds opening the member's user dialog on top of the base click
        // handling; an id missing from the attendant map gives null, which showUserDialog ignores.
        groupAttendantAdapter = new AttendantAdapter(this, new ArrayList<>()) {
            protected void clickedAttendant(int id) {
                super.clickedAttendant(id);
                showUserDialog(((Global) getApplication()).getUserModel().getAttendantMap().get(id));
            }
        };
        groupUsersRV.setAdapter(groupAttendantAdapter);

        leaveGroupBtn = findViewById(R.id.leaveGroupBtn);
        // The menu is closed before the request, and GroupLeaveListener receives the server
        // result.
        leaveGroupBtn.setOnClickListener(view -> {
            hideGroupMenu();
            RemoteDB.leaveGroup(this, ((Global) getApplication()).getUserModel().getId(), selectedGroupId, new GroupLeaveListener(this));
        });

        newGroupBtn = findViewById(R.id.newGroupBtn);
        // Creating and joining a group both reuse the single text input dialog with a blank
        // default, so its copy button stays hidden.
        newGroupBtn.setOnClickListener(view -> {
            hideGroupMenu();
            showStringInputButtonDialog(getString(R.string.create_group), getString(R.string.group_name), "", getString(R.string.create), null, new CreateGroupFormListener(this));
        });

        joinGroupBtn = findViewById(R.id.joinGroupBtn);
        joinGroupBtn.setOnClickListener(view -> {
            hideGroupMenu();
            showStringInputButtonDialog(getString(R.string.join_group), getString(R.string.enter_invite_code), "", getString(R.string.join), null, new JoinGroupFormListener(this));
        });

        inviteBtn = findViewById(R.id.inviteBtn);
        inviteBtn.setOnClickListener(view -> {
            // The invite button is disabled before the request so repeated taps do not ask for
            // several codes while one is pending.
            inviteBtn.setEnabled(false);
            hideGroupMenu();
            RemoteDB.generateInvitationCode(MainActivity.this, ((Global) getApplication()).getUserModel().getId(), selectedGroupId, new InvitationCodeListener(this));
        });



        // Shows every type of the selected group, not filtered by date since it is given a null
        // date; edit and delete work as on the home view.
        groupTypeAdapter = new GroupTypeAdapter(this, new ArrayList<>(), null) {
            protected void clickedDelete(Type type) {
                // Deletion needs confirmation; after the server confirms, the type is removed from
                // its group in the model, from both adapters and from the local database.
                confirm(getString(R.string.sureDelete), new ConfirmListener() {
                    @Override
                    public void yes() {
                        // Nothing is changed locally until the server reports success; error
                        // leaves both lists as they were.
                        RemoteDB.deleteType(MainActivity.this, type, new DbLoadedListener() {
                            @Override
                            public void loaded() {
                                // Matches the owning group by id and stops at the first match.
                                for (Group group : ((Global) getApplication()).getUserModel().getGroups()) {
                                    if (group.getId() == type.getGroupId()) {
                                        group.getType().remove(type);
                                        break;
                                    }
                                }
                                // Each adapter gets a fresh copy without the type, so DiffUtil
                                // compares the old displayed list with the new one and animates
                                // only the removal.
                                List<Type> types = new ArrayList<>(upcomingWorkAdapter.typeList);
                                types.remove(type);

                                updateTypeList(upcomingWorkAdapter, types);

                                List<Type> groupTypes = new ArrayList<>(groupTypeAdapter.typeList);
                                groupTypes.remove(type);
                                updateTypeList(groupTypeAdapter, groupTypes);

                                LocalDB.removeType(MainActivity.this, type);
                                // Only the home list's emptiness is pushed here; its isEmpty
                                // handler then refreshes the group placeholder as well.
                                if (upcomingWorkAdapter.typeList.isEmpty()) {
                                    upcomingWorkAdapter.isEmpty(true);
                                }
                            }

                            @Override
                            public void error() {

                            }
                        });
                    }

                    @Override
                    public void no() {
                    }
                });
            }

            // Editing reuses the create sheet, which fills its fields from the given type.
            protected void clickedEdit(Type type) {
                showCreateDialog(type);
            }

            // Switches between the group's placeholder and its list; each branch changes views
            // only when the current state differs, so the fade is not replayed.
            protected void isEmpty(boolean isEmpty) {
                runOnUiThread(() -> {
                    if (isEmpty) {
                        if (nothingToDoGroup.getVisibility() != View.VISIBLE) {
                            nothingToDoGroup.setVisibility(View.VISIBLE);
                            nothingToDoGroup.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_fast));
                            groupTypesRV.setVisibility(View.GONE);
                        }
                    } else if (groupTypesRV.getVisibility() != View.VISIBLE || nothingToDoGroup.getVisibility() != View.GONE) {
                        nothingToDoGroup.setVisibility(View.GONE);
                        groupTypesRV.setVisibility(View.VISIBLE);
                        groupTypesRV.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_fast));
                    }
                });
            }
        };
        groupTypesRV.setAdapter(groupTypeAdapter);

        groupPicker = findViewById(R.id.groupPicker);

        // Built over a copy of the model's group list, so the clear and addAll calls later refresh
        // the spinner without emptying the model's own list.
        groupAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, new ArrayList<>(((Global) getApplication()).getUserModel().getGroups()));
        // Choosing a group makes it the selected one, shows its name, loads all of its types into
        // the group list and replaces the member list.
        groupPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedGroupId = groupAdapter.getItem(i).getId();
                groupName.setText(groupAdapter.getItem(i).getName());
                // A null date is passed here, while the home adapter always receives selectedDate.
                groupTypeAdapter.setSelectedDate(MainActivity.this, groupAdapter.getItem(i).getType(), null);
                groupAttendantAdapter.getAttendants().clear();
                groupAttendantAdapter.getAttendants().addAll(groupAdapter.getItem(i).getAttendants());
                groupAttendantAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The listener is attached before the adapter so the picker's own selection of a row is
        // handled like a user choice.
        groupPicker.setAdapter(groupAdapter);


        floatingActionButton = findViewById(R.id.floating_action_button);
        // The floating button opens the create sheet with no type, which means a new type.
        floatingActionButton.setOnClickListener(view -> showCreateDialog(null));

        // Defaults the selection to the first group in the model; groupsToLocalDB and updateGroups
        // can change it later.
        if (!((Global) getApplication()).getUserModel().getGroups().isEmpty()) {
            selectedGroupId = ((Global) getApplication()).getUserModel().getGroups().get(0).getId();
        }

        groupsButton.setOnClickListener(view -> {
            // setCompoundDrawableTintList exists only from API 23, so older devices keep the
            // default tint on the navigation buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                homeButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorIcons)));
                groupsButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorMenuTint)));
            }
            showGroups();
        });

        homeButton.setScaleX(iconScale);
        homeButton.setScaleY(iconScale);

        // Switching to home highlights the home icon and slides the containers, but only when home
        // is not already visible.
        homeButton.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                homeButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorMenuTint)));
                groupsButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorIcons)));
            }

            if (homeContainer.getVisibility() != View.VISIBLE) {
                homeContainer.setVisibility(View.VISIBLE);
                groupsContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
                homeContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                groupsContainer.setVisibility(View.GONE);
            }
        });

        // After 500 ms the home icon is given the highlight tint and the groups icon the normal
        // tint, marking home as the starting view.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    homeButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.colorMenuTint)));
                    groupsButton.setCompoundDrawableTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.colorIcons)));
                }
            }
        }, 500);

        // The placeholder and the type list both start hidden; the adapter's isEmpty callback
        // decides which one to show.
        nothingToDo.setVisibility(View.GONE);
        typeRV.setVisibility(View.GONE);

        // The date strip adapter receives 14 and the starting date; picking a day refilters the
        // user's types for that day in the home list.
        dateRV.setAdapter(new DateAdapter(14, selectedDate) {
            @Override
            protected void changeDate(Date date) {
                selectedDate = date;
                upcomingWorkAdapter.setSelectedDate(MainActivity.this, ((Global) getApplication()).getUserModel().getTypes(), selectedDate);
            }
        });

        dateRV.setLayoutManager(new LinearLayoutManager(MainActivity.this, RecyclerView.HORIZONTAL, false));

        // Each card is sized to 80 percent of the list's width on every layout check; with a 1080
        // px list a card is 864 px wide, so the next card shows at the edge.
        LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                // force to be the full 80% of width
                lp.width = (int) (getWidth() * 0.8);
                // Returning true accepts the params once their width has been overwritten.
                return true;
            }
        };

        typeRV.setLayoutManager(lm);

        attendantRV.setLayoutManager(new LinearLayoutManager(this));
        // Opens the user dialog for the author whose icon is tapped in the work log, looked up in
        // the attendant map by id.
        worklogAdapter = new WorklogAdapter(new ArrayList<>(),  this) {
            protected void clickedIcon(int id) {
                super.clickedIcon(id);
                showUserDialog(((Global) getApplication()).getUserModel().getAttendantMap().get(id));
            }
        };
        attendantRV.setAdapter(worklogAdapter);
        attendantRV.setNestedScrollingEnabled(false);

        // View.setOnScrollChangeListener exists only from API 23; on older devices the work log
        // never grows past its first page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((View) homeContainer.getParent()).setOnScrollChangeListener((view, i, i1, i2, i3) -> {
                // The scroll container is the parent of the home view; each scroll event checks
                // whether the progress bar has reached the screen and, if no page is loading,
                // loads the next one.
                if (!isLoadingMore && isVisible(loadingMore)) {
                    isLoadingMore = true;

                    // Extends the shown slice by ten, capped at the total; with 20 shown and 25 in
                    // the model, upToPos = min(30, 25) = 25 and the progress bar is then hidden.
                    int upToPos = Math.min(worklogAdapter.workList.size() + 10, ((Global) getApplication()).getUserModel().getWork().size());
                    updateWorkLog(worklogAdapter, new ArrayList<>(((Global) getApplication()).getUserModel().getWork().subList(0, upToPos)));
                    // Reaching the end of the model's list hides the bar, so isVisible stays false
                    // and no further pages are requested.
                    if (upToPos == ((Global) getApplication()).getUserModel().getWork().size()) {
                        loadingMore.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Starts from the user's types and selectedDate; finishing, editing and deleting a type
        // are handled by the overrides below.
        upcomingWorkAdapter = new GroupTypeAdapter(this, ((Global) getApplication()).getUserModel().getTypes(), selectedDate) {
            // The finish flow removes the card, adds the new entry to the work log and refreshes
            // groups, all only after the server confirms.
            protected void clickedFinish(Type type, Date finishDate, int position) {
                // The card is removed by its adapter position from a copy made before the dialog
                // opens; the copy is applied only once loadedOne reports the saved entry.
                List<Type> workTypes = new ArrayList<>(typeList);
                workTypes.remove(position);

                // Only loadedOne does any work; the list callback and error leave the screen
                // unchanged, so a failed finish keeps the card.
                showFinishDialog(type, new DbWorkLoadedListener() {
                    @Override
                    public void loaded(List<Work> work) {

                    }

                    @Override
                    public void loadedOne(Work newWorkLogEntry) {
                        updateTypeList(upcomingWorkAdapter, workTypes);

                        // The new entry is appended to the model and to the displayed slice;
                        // updateWorkLog then sorts the slice newest first.
                        List<Work> workLog = new ArrayList<>(worklogAdapter.workList);
                        ((Global) getApplication()).getUserModel().getWork().add(newWorkLogEntry);
                        workLog.add(newWorkLogEntry);
                        updateWorkLog(worklogAdapter, workLog);

                        // Emptiness is judged from the shortened copy, because the adapter's own
                        // list is replaced asynchronously by updateTypeList.
                        isEmpty(workTypes.isEmpty());

                        // Groups are refetched so members' stats reflect the finished work.
                        updateGroups();

                        // Only bought users are asked for a store review, and the request is made
                        // each time a type is finished.
                        if (((Global) getApplication()).getUserModel().isBought()) {
                            ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                            Task<ReviewInfo> request = manager.requestReviewFlow();
                            // The review flow is launched only when the ReviewInfo request
                            // succeeds; the outcome is only logged.
                            request.addOnCompleteListener(reviewInfoTask -> {
                                if (reviewInfoTask.isSuccessful()) {
                                    // We got the ReviewInfo object
                                    ReviewInfo reviewInfo = reviewInfoTask.getResult();
                                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                    flow.addOnCompleteListener(task -> {
                                        // The flow has finished, whatever the result.
                                        Log.d("REVIEW", "onActivityResult: Review finished");
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void error() {

                    }
                });
            }

            // Called by staticUpdateTypeList after every list change, so the horizontal list
            // always returns to its first card.
            protected void updated() {
                super.updated();
                typeRV.scrollToPosition(0);
            }

            // Same confirm-then-delete sequence as in the group adapter, so both lists, the owning
            // group and the local database stay in step whichever list the delete came from.
            protected void clickedDelete(Type type) {
                confirm(getString(R.string.sureDelete), new ConfirmListener() {
                    @Override
                    public void yes() {
                        RemoteDB.deleteType(MainActivity.this, type, new DbLoadedListener() {
                            @Override
                            public void loaded() {
                                for (Group group : ((Global) getApplication()).getUserModel().getGroups()) {
                                    if (group.getId() == type.getGroupId()) {
                                        group.getType().remove(type);
                                        break;
                                    }
                                }
                                List<Type> types = new ArrayList<>(upcomingWorkAdapter.typeList);
                                types.remove(type);

                                updateTypeList(upcomingWorkAdapter, types);

                                List<Type> groupTypes = new ArrayList<>(groupTypeAdapter.typeList);
                                groupTypes.remove(type);
                                updateTypeList(groupTypeAdapter, groupTypes);
                                LocalDB.removeType(MainActivity.this, type);
                                if (upcomingWorkAdapter.typeList.isEmpty()) {
                                    upcomingWorkAdapter.isEmpty(true);
                                }
                            }

                            @Override
                            public void error() {

                            }
                        });
                    }

                    @Override
                    public void no() {
                    }
                });
            }

            protected void clickedEdit(Type type) {
                showCreateDialog(type);
            }

            // Runs the UI change on the main thread because callers such as the finish callback
            // may call it from other threads.
            protected void isEmpty(boolean isEmpty) {
                runOnUiThread(() -> {
                    if (isEmpty) {
                        if (nothingToDo.getVisibility() != View.VISIBLE) {
                            nothingToDo.setVisibility(View.VISIBLE);
                            nothingToDo.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_fast));
                            typeRV.setVisibility(View.GONE);
                        }
                    } else if (typeRV.getVisibility() != View.VISIBLE) {
                        nothingToDo.setVisibility(View.GONE);
                        typeRV.setVisibility(View.VISIBLE);
                        typeRV.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_fast));
                    }
                    // The group view's placeholder is refreshed from its own list each time, since
                    // deletes from the home view also shrink the group list.
                    groupTypeAdapter.isEmpty(groupTypeAdapter.typeList.isEmpty());
                });
            }
        };
        typeRV.setAdapter(upcomingWorkAdapter);

        // The first page of up to ten entries is shown only when the model has a last work date;
        // otherwise the log starts empty until updateData delivers work.
        if (((Global) getApplication()).getUserModel().getLastWorkDate() != null) {
            updateWorkLog(worklogAdapter, new ArrayList<>(((Global) getApplication()).getUserModel().getWork().subList(0, Math.min(10, ((Global) getApplication()).getUserModel().getWork().size()))));
        }

        // Starts the remote work and group refresh once every adapter and view it updates has been
        // created.
        updateData();
    }

    /**
     * Fades the menu out only if it was showing, but always restores the floating button that
     * opening the menu hid.
     */
    private void hideGroupMenu() {
        if (groupMenu.getVisibility() != View.GONE) {
            groupMenu.setVisibility(View.GONE);
            groupMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.only_fade_out_fast));
        }
        // Called before every group action and before switching views, so the floating button is
        // visible whenever the menu is closed.
        floatingActionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps home for groups with slide animations, and does nothing when the groups view is
     * already shown.
     */
    private void showGroups() {
        if (groupsContainer.getVisibility() != View.VISIBLE) {
            hideGroupMenu();
            homeContainer.setVisibility(View.GONE);
            groupsContainer.setVisibility(View.VISIBLE);

            groupsContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
            homeContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
            // Re-selects the picker row for selectedGroupId, which may have changed since the
            // picker was last set by updateGroups or groupsToLocalDB.
            if (selectedGroupId != null) {
                for (int i = 0; i < groupAdapter.getCount(); i++) {
                    if (groupAdapter.getItem(i).getId() == selectedGroupId) {
                        groupPicker.setSelection(i);
                        break;
                    }
                }
            }
        }

    }

    GroupTypeAdapter groupTypeAdapter;

    /**
     * Writes the model's groups into Room when they are missing, then rebuilds the picker; it must
     * run off the main thread because of the Room access.
     */
    final void groupsToLocalDB() {
        new Thread(() -> {
            AppDatabase db = RoomDB();
            for (Group group : ((Global) getApplication()).getUserModel().getGroups()) {
                GroupDB groupDB = new GroupDB();
                groupDB.setId(group.getId());
                groupDB.setName(group.getName());
                groupDB.setUid(((Global) getApplication()).getUserModel().getId());
                // Each group inserted here becomes selectedGroupId, so the last new group wins;
                // with model groups 3 and 7 and only 3 stored locally, 7 is inserted and selected.
                if (db.groupDao().get(groupDB.getId()) == null) {
                    selectedGroupId = groupDB.getId();
                    db.groupDao().insert(groupDB);
                }

            }

            // With no new group and no selection, falls back to the first group stored locally for
            // this user, or leaves the selection empty.
            if (selectedGroupId == null) {
                List<GroupDB> localGroups = db.groupDao().getAll(((Global) getApplication()).getUserModel().getId());
                if (!localGroups.isEmpty())
                    selectedGroupId = localGroups.get(0).getId();
                else
                    selectedGroupId = null;
            }

            // Spinner changes must happen on the UI thread; the database is closed on this worker
            // thread after the post, not when it runs.
            runOnUiThread(() -> {
                groupAdapter.clear();
                groupAdapter.addAll(((Global) getApplication()).getUserModel().getGroups());
                groupAdapter.notifyDataSetChanged();
                // With no selection the member list is cleared so it does not keep showing a group
                // the user no longer has.
                if (selectedGroupId != null) {
                    for (int i = 0; i < groupAdapter.getCount(); i++) {
                        if (groupAdapter.getItem(i).getId() == selectedGroupId) {
                            groupPicker.setSelection(i);
                            break;
                        }
                    }
                } else {
                    groupAttendantAdapter.getAttendants().clear();
                    groupAttendantAdapter.notifyDataSetChanged();
                }
            });
            db.close();
        }).start();
    }

    /**
     * Requests the user's work since the model's last work date and then refreshes groups;
     * MainWorkLoadedListener receives the work.
     */
    final void updateData() {
        new Thread(() -> {
            // Called on a fresh thread here, while updateGroups is also called from the finish
            // callback; the RemoteDB calls themselves are asynchronous.
            RemoteDB.getWorkForUser(this, ((Global) getApplication()).getUserModel().getId(), ((Global) getApplication()).getUserModel().getLastWorkDate(), new MainWorkLoadedListener(this));

            updateGroups();
        }).start();
    }

    /**
     * Reconciles local state with the server's groups: removes groups that disappeared together
     * with their work, merges names, members, stats and types, adds new groups, stores missing
     * rows, then refreshes the views on the UI thread.
     */
    private void updateGroups() {
        RemoteDB.getGroups(this, "" + ((Global) getApplication()).getUserModel().getId(), new DbGroupsLoadedListener() {
            @Override
            public void loaded(Groups groups) {
                // The server callback starts its own thread because every step below queries Room.
                new Thread(() -> {
                    AppDatabase db = RoomDB();
                    try {
                        // The server list decides which groups exist; every locally stored group
                        // it no longer contains is treated as left or deleted.
                        for (GroupDB groupDB : db.groupDao().getAll(((Global) getApplication()).getUserModel().getId())) {
                            boolean deleted = true;
                            for (Group group : groups.getGroups()) {
                                if (group.getId() == groupDB.getId()) {
                                    deleted = false;
                                    break;
                                }
                            }
                            // A vanished group loses its Room row, its stored work and its entries
                            // in the model's work list.
                            if (deleted) {
                                int groupId = groupDB.getId();
                                db.groupDao().delete(groupDB);
                                // All stored work with this group id is deleted in one call.
                                db.workDao().delete(db.workDao().getAll(groupId));
                                // Entries are removed from a copy while the original is iterated,
                                // because removing from the list being iterated would throw
                                // ConcurrentModificationException.
                                List<Work> userLog = new ArrayList<>(((Global) getApplication()).getUserModel().getWork());
                                for (Work work : ((Global) getApplication()).getUserModel().getWork()) {
                                    if (work.getGroupid() == groupId) {
                                        userLog.remove(work);
                                    }
                                }
                                ((Global) getApplication()).getUserModel().getWork().clear();
                                ((Global) getApplication()).getUserModel().getWork().addAll(userLog);
                                // The log falls back to its first page of up to ten entries, so a
                                // deep scroll position is lost after a group vanishes.
                                updateWorkLog(worklogAdapter, new ArrayList<>(((Global) getApplication()).getUserModel().getWork().subList(0, Math.min(10, ((Global) getApplication()).getUserModel().getWork().size()))));
                                // If the vanished group was the selected one, the first remaining
                                // local group is selected instead; the deleted row is already
                                // gone, so it cannot be picked again.
                                if (selectedGroupId != null && selectedGroupId == groupId) {
                                    List<GroupDB> localGroups = db.groupDao().getAll(((Global) getApplication()).getUserModel().getId());
                                    if (!localGroups.isEmpty())
                                        selectedGroupId = localGroups.get(0).getId();
                                    else
                                        selectedGroupId = null;
                                }
                            }
                        }

                        // Collects every member of every server group by id, so members shared by
                        // several groups are stored only once below.
                        Map<Integer, Attendant> servedAttendants = new HashMap<>();
                        for (Group group : groups.getGroups()) {
                            for (Attendant attendant : group.getAttendants()) {
                                servedAttendants.put(attendant.getId(), attendant);
                            }
                        }
                        // Iterates a copy because groups missing from the server are removed from
                        // the model's list inside the loop.
                        for (Group group : new ArrayList<>(((Global) getApplication()).getUserModel().getGroups())) {
                            boolean found = false;
                            for (Group slaveGroup : groups.getGroups()) {
                                if (group.getId() == slaveGroup.getId()) {
                                    group.setName(slaveGroup.getName());
                                    group.setAttendants(slaveGroup.getAttendants());
                                    for (Attendant attendant : slaveGroup.getAttendants()) {
                                        Attendant masterAttendant = ((Global) getApplication()).getUserModel().getAttendantMap().get(attendant.getId());
                                        if (masterAttendant != null) {
                                            // Each server stat replaces an equal stat on the
                                            // existing member or is appended; equality is whatever
                                            // UserStats defines, so unequal stats accumulate.
                                            for (UserStats stat : attendant.getStats()) {
                                                if (masterAttendant.getStats().contains(stat))
                                                    masterAttendant.getStats().remove(stat);
                                                // After the optional removal the server stat is
                                                // always added, so a matching stat ends up replaced,
                                                // not duplicated.
                                                masterAttendant.getStats().add(stat);
                                            }
                                        } else {
                                            ((Global) getApplication()).getUserModel().getAttendantMap().put(attendant.getId(), attendant);
                                        }
                                        servedAttendants.put(attendant.getId(), attendant);
                                    }
                                    // Types are taken wholesale from the server copy, so local
                                    // changes to the group's types are overwritten.
                                    group.setType(slaveGroup.getType());
                                    // Removing from the server list while iterating it is
                                    // tolerated only because the loop breaks at once; the server
                                    // groups left afterwards are the new ones.
                                    groups.getGroups().remove(slaveGroup);
                                    found = true;
                                    break;
                                }
                            }
                            // A model group with no server match is dropped from the model here;
                            // its Room row was removed in the first pass.
                            if (!found) {
                                ((Global) getApplication()).getUserModel().getGroups().remove(group);
                            }
                        }
                        // Leftover server groups are new to this device and are appended after the
                        // existing ones, keeping the existing order.
                        if (!groups.getGroups().isEmpty())
                            ((Global) getApplication()).getUserModel().getGroups().addAll(groups.getGroups());

                        // Only groups without a Room row are inserted; existing rows keep their
                        // stored name even if the server renamed the group.
                        for (Group group : ((Global) getApplication()).getUserModel().getGroups()) {
                            GroupDB groupDB = new GroupDB();
                            groupDB.setId(group.getId());
                            groupDB.setName(group.getName());
                            groupDB.setUid(((Global) getApplication()).getUserModel().getId());
                            if (db.groupDao().get(groupDB.getId()) == null) {
                                db.groupDao().insert(groupDB);
                            }
                        }

                        // Member rows are inserted only when their id is missing, so stored
                        // members are not updated by later changes on the server.
                        for (Attendant servedAttendant : servedAttendants.values()) {
                            AttendantDB att = new AttendantDB();
                            att.setDays(servedAttendant.getDays());
                            att.setEmail(servedAttendant.getEmail());
                            att.setGroupId(servedAttendant.getGroupId());
                            att.setId(servedAttendant.getId());
                            att.setImage(servedAttendant.getImage());
                            att.setName(servedAttendant.getName());
                            att.setUid(((Global) getApplication()).getUserModel().getId());
                            if (db.userDao().getAttendant(att.getId()) == null) {
                                db.userDao().insert(att);
                            }
                        }
                    } finally {
                        // Closing and the UI refresh run in finally, so views are refreshed even
                        // when a database step throws.
                        db.close();
                        // Refreshes the home list with the merged types, rebuilds the picker and
                        // shows the selected group's types and members.
                        runOnUiThread(() -> {
                            upcomingWorkAdapter.setSelectedDate(MainActivity.this, ((Global) getApplication()).getUserModel().getTypes(), selectedDate);

                            groupAdapter.clear();
                            groupAdapter.addAll(((Global) getApplication()).getUserModel().getGroups());
                            groupAdapter.notifyDataSetChanged();
                            // The label lets a match break out of both the loop and the
                            // surrounding if at once.
                            selectGroup:
                            {
                                if (selectedGroupId != null) {
                                    for (Group group : ((Global) getApplication()).getUserModel().getGroups()) {
                                        if (group.getId() == selectedGroupId) {
                                            groupTypeAdapter.setSelectedDate(MainActivity.this, group.getType(), null);

                                            groupAttendantAdapter.getAttendants().clear();
                                            groupAttendantAdapter.getAttendants().addAll(group.getAttendants());
                                            groupAttendantAdapter.notifyDataSetChanged();
                                            break selectGroup;
                                        }
                                    }
                                } else {
                                    groupAttendantAdapter.getAttendants().clear();
                                    groupAttendantAdapter.notifyDataSetChanged();

                                    groupTypeAdapter.typeList.clear();
                                    groupTypeAdapter.notifyDataSetChanged();
                                }
                            }
                            // Setting the picker row last makes the spinner agree with
                            // selectedGroupId after its adapter was rebuilt.
                            for (int i = 0; i < groupAdapter.getCount(); i++) {
                                if (selectedGroupId != null && groupAdapter.getItem(i).getId() == selectedGroupId) {
                                    groupPicker.setSelection(i);
                                    break;
                                }
                            }
                        });
                    }
                }).start();
            }

            // A failed fetch leaves the model, Room and the views unchanged.
            @Override
            public void error() {

            }
        });
    }

    /**
     * Diff callback for type lists, static so staticUpdateTypeList can use it; items are matched
     * by name only, so renaming a type shows as a removal plus an insertion.
     */
    static class TypeDiffresult extends DiffUtil.Callback {
        private final List<Type> olds;
        private final List<Type> news;

        public TypeDiffresult(List<Type> olds, List<Type> news) {
            this.olds = olds;
            this.news = news;
        }

        @Override
        public int getOldListSize() {
            return olds.size();
        }

        @Override
        public int getNewListSize() {
            return news.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return olds.get(oldItemPosition).getName().equals(news.get(newItemPosition).getName());
        }

        /**
         * Contents match only when name, color, weekdays and interval all agree; an old item with
         * null weekdays never counts as unchanged, so every-day and every-X types are always
         * rebound.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return ((olds.get(oldItemPosition).getName().equals(news.get(newItemPosition).getName())) &&
                    (olds.get(oldItemPosition).getColor() == (news.get(newItemPosition).getColor())) &&
                    ((olds.get(oldItemPosition).getWeekdays() != null) && olds.get(oldItemPosition).getWeekdays().equals(news.get(newItemPosition).getWeekdays())) &&
                    (olds.get(oldItemPosition).getEvery() == (news.get(newItemPosition).getEvery())));
        }
    }

    /**
     * Diff callback for the work log, matching entries by their date and treating them as
     * unchanged when date and comment both agree.
     */
    private class WorkDiffresult extends DiffUtil.Callback {
        private final List<Work> olds;
        private final List<Work> news;

        public WorkDiffresult(List<Work> olds, List<Work> news) {
            this.olds = olds;
            this.news = news;
        }

        @Override
        public int getOldListSize() {
            return olds.size();
        }

        @Override
        public int getNewListSize() {
            return news.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return olds.get(oldItemPosition).getDate().equals(news.get(newItemPosition).getDate());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return ((olds.get(oldItemPosition).getDate().equals(news.get(newItemPosition).getDate())) &&
                    (olds.get(oldItemPosition).getComment().equals(news.get(newItemPosition).getComment())));
        }
    }



    /**
     * Shows a yes/no dialog with the given question; each button dismisses the dialog before
     * notifying the listener.
     */
    private void confirm(String string, ConfirmListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm, null);
        TextView title = dialogView.findViewById(R.id.title);
        title.setText(string);

        Button yesBtn = dialogView.findViewById(R.id.yesBtn);
        Button noBtn = dialogView.findViewById(R.id.noBtn);

        dialogBuilder.setView(dialogView);

        AlertDialog dialog = dialogBuilder.create();

        yesBtn.setOnClickListener(view -> {
            dialog.dismiss();
            listener.yes();
        });

        noBtn.setOnClickListener(view -> {
            dialog.dismiss();
            listener.no();
        });

        // The empty dismiss listener means dismissing by tapping outside calls neither yes nor no.
        dialog.setOnDismissListener(dialogInterface -> {
        });

        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.FadingAnimation;
        dialog.show();

    }

    /**
     * Decides whether a view has reached the screen: it must be shown, and the top of its global
     * visible rectangle must lie above the bottom of the device display.
     */
    public static boolean isVisible(final View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }
        final Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        // Compares with the full physical display height from the system metrics, not the height
        // of this window.
        return actualPosition.top < (Resources.getSystem().getDisplayMetrics().heightPixels);
    }

    /**
     * Shows a fixed short toast; the method takes a View, the signature Android uses for click
     * handlers declared in layout files.
     */
    public void onWhenClicked(View view) {
        Toast.makeText(this, "Check på den", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the bottom sheet for creating a type when type is null or editing it otherwise; the
     * name, colour, recurrence, group and start date gathered here are handed to saveType through
     * CreateDialogClickListener.
     */
    private void showCreateDialog(Type type) {
        View addBS = getLayoutInflater().inflate(R.layout.search_sheet, null);

        RadioButton everyDay = addBS.findViewById(R.id.everyDay);
        RadioButton everyXDay = addBS.findViewById(R.id.everyXDay);
        RadioButton pickWeekdays = addBS.findViewById(R.id.pickWeekdays);
        Button saveBtn = addBS.findViewById(R.id.saveBtn);
        TextView titleTV = addBS.findViewById(R.id.title);
        EditText activityNameET = addBS.findViewById(R.id.activityName);
        // AtomicInteger serves as a mutable holder that the click lambdas can capture; it starts
        // at the edited type's colour or 0 for a new type.
        AtomicInteger selectedTheme = new AtomicInteger(type != null ? type.getColor() : 0);

        TextView t1 = addBS.findViewById(R.id.t1);
        TextView t2 = addBS.findViewById(R.id.t2);
        TextView t3 = addBS.findViewById(R.id.t3);
        TextView t4 = addBS.findViewById(R.id.t4);
        TextView t5 = addBS.findViewById(R.id.t5);
        TextView t6 = addBS.findViewById(R.id.t6);

        // Maps the six colour swatches to theme indices 0 to 5 and enlarges the chosen one through
        // selectTheme.
        View.OnClickListener typeListener = clicked -> {
            clicked.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fast));
            switch (clicked.getId()) {
                case R.id.t1:
                    selectedTheme.set(0);
                    break;
                case R.id.t2:
                    selectedTheme.set(1);
                    break;
                case R.id.t3:
                    selectedTheme.set(2);
                    break;
                case R.id.t4:
                    selectedTheme.set(3);
                    break;
                case R.id.t5:
                    selectedTheme.set(4);
                    break;
                case R.id.t6:
                    selectedTheme.set(5);
                    break;
            }
            selectTheme(selectedTheme.get(), t1, t2, t3, t4, t5, t6);
        };

        // The current theme is shown before any click, so an edited type opens with its own swatch
        // enlarged.
        selectTheme(selectedTheme.get(), t1, t2, t3, t4, t5, t6);
        t1.setOnClickListener(typeListener);
        t2.setOnClickListener(typeListener);
        t3.setOnClickListener(typeListener);
        t4.setOnClickListener(typeListener);
        t5.setOnClickListener(typeListener);
        t6.setOnClickListener(typeListener);

        TextView w1 = addBS.findViewById(R.id.w1);
        TextView w2 = addBS.findViewById(R.id.w2);
        TextView w3 = addBS.findViewById(R.id.w3);
        TextView w4 = addBS.findViewById(R.id.w4);
        TextView w5 = addBS.findViewById(R.id.w5);
        TextView w6 = addBS.findViewById(R.id.w6);
        TextView w7 = addBS.findViewById(R.id.w7);

        // Seven 0/1 flags, one per weekday button; the same array is toggled in place by the click
        // listener and read by saveType.
        Integer[] weekdays = (type != null) ? splitString(type.getWeekdays()) : new Integer[] {0,0,0,0,0,0,0};

        selectWeek(weekdays, w1, w2, w3, w4, w5, w6, w7);

        // The listener receives the array and all seven buttons so it can flip one flag and
        // repaint the row.
        View.OnClickListener weekListener = new CreateDialogTextClickListener(this, weekdays, w1, w2, w3, w4, w5, w6, w7);

        w1.setOnClickListener(weekListener);
        w2.setOnClickListener(weekListener);
        w3.setOnClickListener(weekListener);
        w4.setOnClickListener(weekListener);
        w5.setOnClickListener(weekListener);
        w6.setOnClickListener(weekListener);
        w7.setOnClickListener(weekListener);

        // Both option panels start hidden; checking a recurrence option reveals its panel.
        LinearLayout everyXDayLayout = addBS.findViewById(R.id.everyXDayLayout);
        LinearLayout everyWeekdayLayout = addBS.findViewById(R.id.everyWeekdayLayout);

        everyXDayLayout.setVisibility(View.GONE);
        everyWeekdayLayout.setVisibility(View.GONE);


        Spinner groupSpinner = addBS.findViewById(R.id.groupPicker);
        // With fewer than two groups there is nothing to choose, so the spinner is hidden but
        // still holds the single group for saveType to read.
        if (((Global) getApplication()).getUserModel().getGroups().size() < 2) {
            groupSpinner.setVisibility(View.GONE);
        }
        List<Group> groups = ((Global) getApplication()).getUserModel().getGroups();
        // This local adapter shadows the field of the same name and wraps the model's group list
        // directly.
        ArrayAdapter<Group> groupAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, groups);
        groupSpinner.setAdapter(groupAdapter);
        // An edited type preselects its own group, and a new type preselects the group selected in
        // the groups view.
        if (selectedGroupId != null || type != null) {
            for (int i = 0; i < groupAdapter.getCount(); i++) {
                if (type != null && type.getGroupId() == groupAdapter.getItem(i).getId() || type == null && groupAdapter.getItem(i).getId() == selectedGroupId) {
                    groupSpinner.setSelection(i);
                    break;
                }
            }
        }



        Spinner everyXDaySpinner = addBS.findViewById(R.id.everyXDaysPicker);
        // Offers intervals from 2 to 14 days; every 1 is the every-day option, so the spinner
        // position is the interval minus 2.
        Integer[] everyXDayArray = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, everyXDayArray);
        everyXDaySpinner.setAdapter(adapter);

        // The three recurrence buttons are unchecked by hand in each listener, so checking one
        // clears the other two and exactly one panel shows.
        CompoundButton.OnCheckedChangeListener rbListener = new CreateDialogCheckedChangeListener(this, everyDay, everyXDay, pickWeekdays, everyXDayLayout, everyWeekdayLayout);

        // Checking pick weekdays highlights it, unchecks the other two and reveals the weekday
        // row; unchecking only restores its gray style.
        pickWeekdays.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                pickWeekdays.setBackground(getResources().getDrawable(R.drawable.bluebox));
                pickWeekdays.setTextColor(getResources().getColor(R.color.colorDiscrete));
                everyXDay.setChecked(false);
                everyDay.setChecked(false);
                everyXDayLayout.setVisibility(View.GONE);
                everyWeekdayLayout.setVisibility(View.VISIBLE);
                everyWeekdayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fast));
            } else {
                pickWeekdays.setBackground(getResources().getDrawable(R.drawable.graybox));
                pickWeekdays.setTextColor(getResources().getColor(R.color.textColorPrimary));
            }
        });

        everyDay.setOnCheckedChangeListener(rbListener);

        // Checking every X days works the same way and reveals the interval spinner.
        everyXDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                everyXDay.setBackground(getResources().getDrawable(R.drawable.bluebox));
                everyXDay.setTextColor(getResources().getColor(R.color.colorDiscrete));
                pickWeekdays.setChecked(false);
                everyDay.setChecked(false);

                everyWeekdayLayout.setVisibility(View.GONE);
                everyXDayLayout.setVisibility(View.VISIBLE);
                everyXDayLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fast));
            } else {
                everyXDay.setBackground(getResources().getDrawable(R.drawable.graybox));
                everyXDay.setTextColor(getResources().getColor(R.color.textColorPrimary));
            }
        });

        // Only an edited type prefills the form; a new type leaves the name empty and no
        // recurrence option checked.
        if (type != null) {
            activityNameET.setText(type.getName());
            titleTV.setText(getString(R.string.editActivity));
            // Recovers the recurrence mode: no weekdays with every 1 means every day, every above
            // 1 means every X days, and anything else means picked weekdays.
            if (type.getWeekdays() == null && type.getEvery() == 1) {
                everyDay.setChecked(true);
            } else if (type.getEvery() > 1) {
                everyXDay.setChecked(true);
                // Converts the interval back to a spinner position; every = 5 selects position 3,
                // the fourth entry.
                everyXDaySpinner.setSelection(type.getEvery() - 2);
            } else {
                pickWeekdays.setChecked(true);
            }


        }

        // The sheet is shown before the start-date views are wired; that wiring only sets
        // listeners and text on views already inflated.
        BottomSheetDialog addDialog = new BottomSheetDialog(this);
        addDialog.setContentView(addBS);
        addDialog.setOnDismissListener(dialog -> {
        });
        if (addDialog.getWindow() != null)
            addDialog.getWindow().getAttributes().windowAnimations = R.style.SlidingUpAnimation;
        addDialog.show();

        LinearLayout selectStartDate = addBS.findViewById(R.id.selectStartDate);
        TextView selectedDateView = addBS.findViewById(R.id.selectedDate);
        // A one-element array lets the date picker callback replace the date while saveType reads
        // the same holder.
        Date[] startDate = new Date[] { type != null ? type.getStartdate() : new Date() };

        // The date is displayed as year-month-day, such as 2024-03-05 style text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        selectedDateView.setText(dateFormat.format(startDate[0]));




        // Each tap builds a new date picker with no preselected day.
        selectStartDate.setOnClickListener(view -> {
            MaterialDatePicker.Builder<Long> dateSelector = MaterialDatePicker.Builder.datePicker();

            MaterialDatePicker<Long> picker = dateSelector.build();

            // The picker's selection is in epoch milliseconds, so it becomes the Date directly.
            picker.addOnPositiveButtonClickListener(selection -> {
                startDate[0] = new Date(selection);
                selectedDateView.setText(dateFormat.format(startDate[0]));
            });

            // The builder's toString value is used as the fragment tag.
            picker.show(getSupportFragmentManager(), dateSelector.toString());
        });


        // The save listener receives every form view and holder so saveType can validate and read
        // them on click.
        saveBtn.setOnClickListener(new CreateDialogClickListener(this, saveBtn, activityNameET, everyXDay, everyDay, pickWeekdays, weekdays, groupSpinner, type, everyXDaySpinner, startDate, selectedTheme, addDialog));
    }

    // Toggles the clicked weekday on or off
    final void toggleWeekday(Integer[] weekdays, TextView w1, TextView w2, TextView w3, TextView w4, TextView w5, TextView w6, TextView w7, View view) {
        // Each tap flips the matching flag between 0 and 1, then the whole row is repainted from
        // the array; with weekdays {0,1,0,0,0,0,0}, tapping w2 clears index 1.
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fast));

        switch(view.getId()){
            case R.id.w1:
                weekdays[0] = weekdays[0] != 0 ? 0 : 1;
                break;
            case R.id.w2:
                weekdays[1] = weekdays[1] != 0 ? 0 : 1;
                break;
            case R.id.w3:
                weekdays[2] = weekdays[2] != 0 ? 0 : 1;
                break;
            case R.id.w4:
                weekdays[3] = weekdays[3] != 0 ? 0 : 1;
                break;
            case R.id.w5:
                weekdays[4] = weekdays[4] != 0 ? 0 : 1;
                break;
            case R.id.w6:
                weekdays[5] = weekdays[5] != 0 ? 0 : 1;
                break;
            case R.id.w7:
                weekdays[6] = weekdays[6] != 0 ? 0 : 1;
                break;
        }

        selectWeek(weekdays, w1, w2, w3, w4, w5, w6, w7);
    }

    /**
     * Checking every day highlights it, unchecks the other two options and hides both panels,
     * since this mode has no extra settings.
     */
    final void everyDayChecked(RadioButton everyDay, RadioButton everyXDay, RadioButton pickWeekdays, LinearLayout everyXDayLayout, LinearLayout everyWeekdayLayout, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            everyDay.setBackground(getResources().getDrawable(R.drawable.bluebox));
            everyDay.setTextColor(getResources().getColor(R.color.colorDiscrete));
            everyXDay.setChecked(false);
            pickWeekdays.setChecked(false);
            everyXDayLayout.setVisibility(View.GONE);
            everyWeekdayLayout.setVisibility(View.GONE);
        } else {
            everyDay.setBackground(getResources().getDrawable(R.drawable.graybox));
            everyDay.setTextColor(getResources().getColor(R.color.textColorPrimary));
        }
    }

    /**
     * Validates the form, builds a Type and sends it to RemoteDB; TypeSaveListener handles the
     * result with the original type, group, sheet and save button.
     */
    final void saveType(Button saveBtn, EditText activityNameET, RadioButton everyXDay, RadioButton everyDay, RadioButton pickWeekdays, Integer[] weekdays, Spinner groupSpinner, Type type, Spinner everyXDaySpinner, Date[] startDate, AtomicInteger selectedTheme, BottomSheetDialog addDialog, View view) {
        // Users without a subscription may keep only one type; with one already, saving opens the
        // shop instead.
        if (!((Global) getApplication()).getUserModel().isBought() && ((Global) getApplication()).getUserModel().getTypes().size() > 0) {
            showShopDialog();
            return;
        }
        // The save button is disabled for the rest of the request, and each failed check below
        // re-enables it before returning.
        saveBtn.setEnabled(false);
        if (selectedGroupId == null) {
            Toast.makeText(MainActivity.this, getString(R.string.youMustSelectAGroup), Toast.LENGTH_SHORT).show();
            saveBtn.setEnabled(true);
            return;
        }
        if (activityNameET.getText().toString().isEmpty()) {
            Toast.makeText(MainActivity.this, getString(R.string.activityMustHaveName), Toast.LENGTH_SHORT).show();
            saveBtn.setEnabled(true);
            return;
        }
        if (!everyXDay.isChecked() && !everyDay.isChecked() && !pickWeekdays.isChecked()) {
            Toast.makeText(MainActivity.this, getString(R.string.pickWhen), Toast.LENGTH_SHORT).show();
            saveBtn.setEnabled(true);
            return;
        }

        // Arrays.asList on an Integer[] gives a list of the boxed values, so contains(1) finds a
        // picked day; with all seven flags 0 the save is refused.
        if (pickWeekdays.isChecked() &&! Arrays.asList(weekdays).contains(1)) {
            Toast.makeText(MainActivity.this, getString(R.string.pickWhen), Toast.LENGTH_SHORT).show();
            saveBtn.setEnabled(true);
            return;
        }

        // The group comes from the sheet's spinner, not from selectedGroupId, which is only
        // checked above to be non-null.
        Group group = (Group) groupSpinner.getSelectedItem();
        Type newType = new Type();
        if (type != null) {
            newType.setId(type.getId());
        }
        // Every X days stores the chosen interval, every day stores 1 and picked weekdays store 0;
        // weekdays {1,0,1,0,0,0,0} save as every 0 with weekdays "[1,0,1,0,0,0,0]".
        newType.setEvery(everyXDay.isChecked() ? (int) everyXDaySpinner.getSelectedItem() : everyDay.isChecked() ? 1 : 0);
        newType.setWeekdays(pickWeekdays.isChecked() ? joinWeekdays(weekdays) : null);
        newType.setGroupId(group.getId());
        newType.setName(activityNameET.getText().toString());
        newType.setStartdate(startDate[0]);
        newType.setColor(selectedTheme.get());

        // The id is copied only when editing, so RemoteDB receives a type without an id for a new
        // entry.
        RemoteDB.addOrUpdateType(this, newType, new TypeSaveListener(this, type, group, addDialog, saveBtn));
    }

    /**
     * Resets all six swatches to 16 sp and enlarges the selected one to 26 sp; an index outside 0
     * to 5 leaves all of them small.
     */
    private void selectTheme(int selectedTheme, TextView t1, TextView t2, TextView t3, TextView t4, TextView t5, TextView t6) {
        t1.setTextSize(16);
        t2.setTextSize(16);
        t3.setTextSize(16);
        t4.setTextSize(16);
        t5.setTextSize(16);
        t6.setTextSize(16);
        switch (selectedTheme) {
            case 0:
                t1.setTextSize(26);
                break;
            case 1:
                t2.setTextSize(26);
                break;
            case 2:
                t3.setTextSize(26);
                break;
            case 3:
                t4.setTextSize(26);
                break;
            case 4:
                t5.setTextSize(26);
                break;
            case 5:
                t6.setTextSize(26);
                break;
            default:;
        }

    }


    /**
     * Repaints the weekday buttons from the 0/1 flags: a 1 gives the blue style and anything else
     * the gray style.
     */
    private void selectWeek(Integer[] weekdays, TextView w1, TextView w2, TextView w3, TextView w4, TextView w5, TextView w6, TextView w7) {
        // day is the 1-based position of the current flag, matching w1 to w7.
        int day = 1;
        for (int weekday : weekdays) {
            if (weekday == 1) {
                switch(day) {
                    case 1:
                        w1.setBackground(getResources().getDrawable(R.drawable.bluebox));
                        w1.setTextColor(getResources().getColor(R.color.colorDiscrete));
                    case 2:
                        w2.setBackground(getResources().getDrawable(R.drawable.bluebox));
                        w2.setTextColor(getResources().getColor(R.color.colorDiscrete));
                    case 3:
                        w3.setBackground(getResources().getDrawable(R.drawable.bluebox));
                        w3.setTextColor(getResources().getColor(R.color.colorDiscrete));
                    case 4:
                        w4.setBackground(getResources().getDrawable(R.drawable.bluebox));
                        w4.setTextColor(getResources().getColor(R.color.colorDiscrete));
                    case 5:
                        w5.setBackground(getResources().getDrawable(R.drawable.bluebox));
                        w5.setTextColor(getResources().getColor(R.color.colorDiscrete));
                    case 6:
                        w6.setBackground(getResources().getDrawable(R.drawable.bluebox));
                        w6.setTextColor(getResources().getColor(R.color.colorDiscrete));
                    case 7:
                        w7.setBackground(getResources().getDrawable(R.drawable.bluebox));
                        w7.setTextColor(getResources().getColor(R.color.colorDiscrete));
                }
            } else {
                switch(day) {
                    case 1:
                        w1.setBackground(getResources().getDrawable(R.drawable.graybox));
                        w1.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    case 2:
                        w2.setBackground(getResources().getDrawable(R.drawable.graybox));
                        w2.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    case 3:
                        w3.setBackground(getResources().getDrawable(R.drawable.graybox));
                        w3.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    case 4:
                        w4.setBackground(getResources().getDrawable(R.drawable.graybox));
                        w4.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    case 5:
                        w5.setBackground(getResources().getDrawable(R.drawable.graybox));
                        w5.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    case 6:
                        w6.setBackground(getResources().getDrawable(R.drawable.graybox));
                        w6.setTextColor(getResources().getColor(R.color.textColorPrimary));
                    case 7:
                        w7.setBackground(getResources().getDrawable(R.drawable.graybox));
                        w7.setTextColor(getResources().getColor(R.color.textColorPrimary));
                }
            }
            day++;
        }


    }

    /**
     * Serialises the flags as a bracketed comma list; {1,0,1,0,0,0,0} becomes "[1,0,1,0,0,0,0]",
     * the format splitString reads back.
     */
    private String joinWeekdays(Integer[] weekdays) {
        StringBuilder sb = new StringBuilder();
        for (int s : weekdays)
        {
            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(s);
        }
        return "[" + sb.toString() + "]";
    }

    /**
     * Parses the bracketed list back into seven flags; null yields all zeros.
     */
    private Integer[] splitString(String weekdays) {
        Integer[] array = new Integer[] { 0, 0, 0, 0, 0, 0, 0};
        if (weekdays != null) {
            // Brackets are stripped before splitting, so "[1,0,1,0,0,0,0]" gives seven number
            // strings.
            String[] split = weekdays.replace("[", "").replace("]", "").split(",");
            int readCount = 0;
            for (String days : split) {
                // Each entry is parsed in order; a non-numeric entry throws NumberFormatException
                // and more than seven entries throws ArrayIndexOutOfBoundsException.
                array[readCount] = Integer.parseInt(days);
                readCount++;
            }
        }
        return array;
    }

    /**
     * Asks for an optional message and reports the finished type to RemoteDB; the caller's
     * listener receives the new work entry.
     */
    private void showFinishDialog(Type type, DbWorkLoadedListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_finish_workout, null);
        EditText message = dialogView.findViewById(R.id.editMessage);
        Button finishBtn = dialogView.findViewById(R.id.finish_btn);

        dialogBuilder.setView(dialogView);

        AlertDialog dialog = dialogBuilder.create();

        // The window background is made transparent so only the layout's own shape is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog closes before the request, so a failure only shows up as the listener's error
        // callback.
        finishBtn.setOnClickListener(view -> {
            dialog.dismiss();
            String msgString = message.getEditableText().toString();
            // Sends the user, the type's group, id and name, a fixed value of 5, and the typed
            // message.
            RemoteDB.finishWorkout(this, ((Global) getApplication()).getUserModel().getId(), type.getGroupId(), type.getId(), type.getName(), 5, msgString, listener);
        });

        dialog.setOnDismissListener(dialogInterface -> {
        });

        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.FadingAnimation;
        dialog.show();

    }

    /**
     * Generic single-field dialog; the action button's click is handed to the listener along with
     * the input, dialog and button, so the listener decides when to close it and when to re-enable
     * the button.
     */
    final void showStringInputButtonDialog(String title, String hint, String defaultText, String buttonText, String explanation, FormResultListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_string_input_button, null);
        Button copyBtn = dialogView.findViewById(R.id.copyBtn);
        EditText input = dialogView.findViewById(R.id.input);

        // The copy button appears only when a non-blank default is given, such as a shown code;
        // create and join pass an empty default.
        if (defaultText != null && !defaultText.trim().isEmpty()) {
            copyBtn.setVisibility(View.VISIBLE);
        } else {
            copyBtn.setVisibility(View.GONE);
        }
        // Copies the field's current text, which may differ from the default if edited.
        copyBtn.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = ClipData.newPlainText("Code", input.getEditableText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(MainActivity.this, getString(R.string.copiedToClipboard), Toast.LENGTH_SHORT).show();
        });


        TextView editMessageTitle = dialogView.findViewById(R.id.string);
        editMessageTitle.setText(title);

        TextView explainTextView = dialogView.findViewById(R.id.explainString);
        if (explanation != null) {
            explainTextView.setText(explanation);
            explainTextView.setVisibility(View.VISIBLE);
        } else {
            explainTextView.setVisibility(View.GONE);
        }

        input.setHint(hint);
        // The default is put in the field itself, while the hint shows only when the field is
        // empty.
        input.setText(defaultText);
        Button cancelBtn = dialogView.findViewById(R.id.button);
        cancelBtn.setText(buttonText);


        dialogBuilder.setView(dialogView);

        AlertDialog dialog = dialogBuilder.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The action button is disabled before the listener runs, so a second tap cannot submit
        // twice while the listener works.
        cancelBtn.setOnClickListener(view -> {
            cancelBtn.setEnabled(false);
            listener.result(input, dialog, cancelBtn);
        });

        dialog.setOnDismissListener(dialogInterface -> {
        });

        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.FadingAnimation;
        dialog.show();
    }

    /**
     * Shows a member's name, last update, stats and avatar; a null attendant, for example an id
     * missing from the map, shows nothing.
     */
    private void showUserDialog(Attendant attendant) {
        if (attendant == null)
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_user, null);
        TextView title = dialogView.findViewById(R.id.title);
        TextView description = dialogView.findViewById(R.id.caption);
        TextView noStats = dialogView.findViewById(R.id.noStats);
        // The pro prompt is hidden by default and shown only by the access check below.
        LinearLayout getProContainer = dialogView.findViewById(R.id.getProContainer);
        Button getProBtn = dialogView.findViewById(R.id.getPro);
        getProBtn.setOnClickListener(view -> {
            showShopDialog();
        });
        getProContainer.setVisibility(View.GONE);

        RecyclerView userstatRV = dialogView.findViewById(R.id.statsRV);


        userstatRV.setLayoutManager(new LinearLayoutManager(this));
        userstatRV.setAdapter(new StatAdapter(attendant.getStats()));

        title.setText(attendant.getName());

        String lastUpdate = attendant.getLastUpdate(this);
        if (lastUpdate != null) {
            description.setText(getString(R.string.updated) + " " + lastUpdate);
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // Another member's stats are shown only to bought users; everyone else sees the pro
        // prompt, while one's own stats are always shown.
        if (((Global) getApplication()).getUserModel().getId() != attendant.getId() && !((Global) getApplication()).getUserModel().isBought()) {
            noStats.setVisibility(View.GONE);
            userstatRV.setVisibility(View.GONE);
            getProContainer.setVisibility(View.VISIBLE);
        } else {
            if (attendant.getStats().isEmpty()) {
                noStats.setVisibility(View.VISIBLE);
                userstatRV.setVisibility(View.GONE);
            } else {
                noStats.setVisibility(View.GONE);
                userstatRV.setVisibility(View.VISIBLE);
            }
        }
        ImageView userIcon = dialogView.findViewById(R.id.user_icon);
        // Only the signed-in user's own icon opens the image picker.
        userIcon.setOnClickListener(view -> {
            if (((Global) getApplication()).getUserModel().getId() == attendant.getId())
                changeImage();
        });
        // The avatar is read from the map entry for the id, not from the attendant passed in.
        Attendant user = ((Global) getApplication()).getUserModel().getAttendantMap().get(attendant.getId());
        if (user.getBitmapImage() == null) {
            // Image not loaded.
            user.addLoadedBitmapListener(new DbLoadedListener() {
                @Override
                public void loaded() {
                    // Loaded successfully
                    runOnUiThread(() -> {
                        userIcon.setImageBitmap(WorklogAdapter.getRoundedCornerBitmap(user.getBitmapImage()));
                        userIcon.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in_fast));
                    });
                }

                @Override
                public void error() {
                    // Failed to load
                }
            });
        } else {
            // Image previously loaded
            userIcon.setImageBitmap(WorklogAdapter.getRoundedCornerBitmap(user.getBitmapImage()));
        }
        builder.setView(dialogView);


        // Stored in userDialog so a completed purchase can dismiss it.
        userDialog = builder.create();
        userDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        userDialog.setOnDismissListener(dialogInterface -> {

        });
        if (userDialog.getWindow() != null)
            userDialog.getWindow().getAttributes().windowAnimations = R.style.FadingAnimation;
        userDialog.show();


    }

    /**
     * Offers the week and year subscriptions that have loaded; tapping one launches the billing
     * flow and the result arrives in onPurchasesUpdated.
     */
    private void showShopDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_shop, null);

        LinearLayout weekContainer = dialogView.findViewById(R.id.weekContainer);
        TextView weekTitle = dialogView.findViewById(R.id.weekTitle);
        TextView weekPrice = dialogView.findViewById(R.id.weekPrice);
        // An offer is shown only once its product details have arrived, so both offers are hidden
        // when billing never connected.
        if (prenumerationWeekFlow != null) {
            weekContainer.setVisibility(View.VISIBLE);
            weekContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            weekTitle.setText(prenumerationWeekSku.getTitle());
            weekPrice.setText(prenumerationWeekSku.getPrice());
            weekContainer.setOnClickListener(view -> {
                billingClient.launchBillingFlow(this, prenumerationWeekFlow);
            });
        } else {
            weekContainer.setVisibility(View.GONE);
        }

        LinearLayout yearContainer = dialogView.findViewById(R.id.yearContainer);
        TextView yearTitle = dialogView.findViewById(R.id.yearTitle);
        TextView yearPrice = dialogView.findViewById(R.id.yearPrice);
        if (prenumerationYearFlow != null) {
            yearContainer.setVisibility(View.VISIBLE);
            yearContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            yearTitle.setText(prenumerationYearSku.getTitle());
            yearPrice.setText(prenumerationYearSku.getPrice());
            yearContainer.setOnClickListener(view -> {
                billingClient.launchBillingFlow(this, prenumerationYearFlow);
            });
        } else {
            yearContainer.setVisibility(View.GONE);
        }

        builder.setView(dialogView);


        // Stored in shopDialog so updatePurchases can dismiss it after a purchase.
        shopDialog = builder.create();
        shopDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shopDialog.setOnDismissListener(dialogInterface -> {

        });
        if (shopDialog.getWindow() != null)
            shopDialog.getWindow().getAttributes().windowAnimations = R.style.FadingAnimation;
        shopDialog.show();
    }

    /**
     * Shows the account settings: the sign-in state, the editable user name, and the sign-out and
     * Google sign-in actions.
     */
    private void showSettings() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_settings, null);

        Button closeSettings = dialogView.findViewById(R.id.closeSettings);
        TextView signedInAsTV = dialogView.findViewById(R.id.signedInAs);
        TextView username = dialogView.findViewById(R.id.username);
        LinearLayout usernameLayout = dialogView.findViewById(R.id.usernameLayout);
        LinearLayout signedInContainer = dialogView.findViewById(R.id.signedInContainer);
        LinearLayout signInContainer = dialogView.findViewById(R.id.signInContainer);

        LinearLayout editUsernameContainer = dialogView.findViewById(R.id.usernameContainer);
        Button editUsername = dialogView.findViewById(R.id.editUsernameButton);

        // Google sign-in clears the local database, hands the current user id to StartActivity
        // through an extra and closes this screen.
        View googleBtn = dialogView.findViewById(R.id.google_sign_in_button);
        Button signOutBtn = dialogView.findViewById(R.id.signOut);


        EditText usernameET = dialogView.findViewById(R.id.editUsername);
        usernameET.setVisibility(View.GONE);

        editUsername.setOnClickListener(view -> {
            usernameET.setVisibility(View.VISIBLE);
            usernameET.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fast));
            editUsernameContainer.setVisibility(View.GONE);
        });

        signOutBtn.setOnClickListener(view -> {
            signOut();
        });

        googleBtn.setOnClickListener(view -> {
            clearLocalDB();
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("signInWithGoogle", Global.userid);
            startActivity(intent);
            finish();
        });

        // The user counts as signed in when the saved "token" preference equals Global.userid;
        // then the name field is hidden and the signed-in panel shows.
        SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String savedUser = settings.getString("token", null);
        if (savedUser != null && savedUser.equals(Global.userid)) {
            usernameLayout.setVisibility(View.GONE);
            signedInContainer.setVisibility(View.VISIBLE);
            signInContainer.setVisibility(View.GONE);
        } else {
            usernameLayout.setVisibility(View.VISIBLE);
            signedInContainer.setVisibility(View.GONE);
            signInContainer.setVisibility(View.VISIBLE);
        }

        // The field, the signed-in label and the name text all start from the model's current
        // name.
        usernameET.setText(((Global) getApplication()).getUserModel().getName());
        signedInAsTV.setText(getString(R.string.signed_in_as, ((Global) getApplication()).getUserModel().getName()));
        username.setText(((Global) getApplication()).getUserModel().getName());

        // Closing the dialog also saves the name: a trimmed, non-empty, changed value updates the
        // model, the own attendant entry, both adapters, the server and Room.
        closeSettings.setOnClickListener(view -> {
            String newUsername = usernameET.getEditableText().toString().trim();
            // The value is trimmed before comparing, so "  Ann " is saved as "Ann" and a field of
            // spaces changes nothing.
            if (newUsername.length() > 0 && !newUsername.equals(((Global) getApplication()).getUserModel().getName())) {
                ((Global) getApplication()).getUserModel().setName(newUsername);
                ((Global) getApplication()).getUserModel().getAttendantMap().get(((Global) getApplication()).getUserModel().getId()).setName(newUsername);
                groupAttendantAdapter.notifyDataSetChanged();
                worklogAdapter.notifyDataSetChanged();
                RemoteDB.updateName(Global.userid, newUsername, this);

                // The Room update runs on a new thread; the user row and the matching attendant
                // row both take the new name.
                new Thread(() -> {
                    AppDatabase db = RoomDB();
                    UserDB user = db.userDao().get(((Global) getApplication()).getUserModel().getId());
                    if (user != null) {
                        user.setName(newUsername);
                        db.userDao().update(user);

                        AttendantDB attendant = db.userDao().getAttendant(user.getId());
                        attendant.setName(newUsername);
                        db.userDao().update(attendant);
                    }
                    db.close();
                }).start();

            }
            // The dialog is dismissed whether or not the name changed.
            settingsDialog.dismiss();
        });


        builder.setView(dialogView);


        settingsDialog = builder.create();
        settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        settingsDialog.setOnDismissListener(dialogInterface -> {

        });
        if (settingsDialog.getWindow() != null)
            settingsDialog.getWindow().getAttributes().windowAnimations = R.style.FadingAnimation;
        settingsDialog.show();
    }


    /**
     * Deletes the local attendant, user, type and work rows on a background thread; the deletes
     * run only when the user query returns a list.
     */
    private void clearLocalDB() {
        new Thread(() -> {
            AppDatabase db = RoomDB();
            List<UserDB> user = db.userDao().getAll();
            if (user != null) {
                // Each DAO delete receives an array of every row of its table.
                db.userDao().delete(db.userDao().getAllAttendants().toArray(new AttendantDB[0]));
                db.userDao().delete(user.toArray(new UserDB[0]));
                db.typeDao().delete(db.typeDao().getAll().toArray(new TypeDB[0]));
                db.workDao().delete(db.workDao().getAll().toArray(new WorkDB[0]));
            }
            db.close();
        }).start();
    }

    /**
     * Replaces the displayed work slice on the UI thread, newest first, and animates the
     * difference; callers pass copies because the list is sorted in place.
     */
    final void updateWorkLog(WorklogAdapter adapter, List<Work> newList) {
        runOnUiThread(() -> {
            // Sorts by date, newest first, so a newly finished entry appears at the top.
            Collections.sort(newList, (left, right) -> right.getDate().compareTo(left.getDate()));
            // The diff must be computed before the clear below, because WorkDiffresult holds a
            // reference to the adapter's own list.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new WorkDiffresult(adapter.workList, newList));
            adapter.workList.clear();
            adapter.workList.addAll(newList);

            // Fewer than eight entries means there is no further page worth loading, so the
            // progress bar is hidden.
            if (newList.size() < 8) {
                loadingMore.setVisibility(View.GONE);
            }
            result.dispatchUpdatesTo(adapter);
            // isLoadingMore is cleared 500 ms later on a separate thread, so scroll events in the
            // meantime cannot start another page.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                isLoadingMore = false;
            }).start();
        });
    }

    /**
     * Posts staticUpdateTypeList to the UI thread, so callers on worker threads can update the
     * lists.
     */
    final void updateTypeList(GroupTypeAdapter adapter, List<Type> newList) {
        runOnUiThread(() -> {
            staticUpdateTypeList(adapter, newList);
        });
    }

    /**
     * Must run on the UI thread; sorts by start date, latest first, then by name in reverse order,
     * diffs against the adapter's list, swaps the contents and calls updated.
     */
    static void staticUpdateTypeList(GroupTypeAdapter adapter, List<Type> newList) {
        // Types starting on the same day are ordered by name descending, so "Run" is placed before
        // "Bike".
        Collections.sort(newList, (left, right) -> {
            int compare = right.getStartdate().compareTo(left.getStartdate());
            if (compare == 0)
                compare = right.getName().compareTo(left.getName());
            return compare;
        });
        // As with the work log, the diff is computed before the clear because the callback reads
        // the adapter's own list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new TypeDiffresult(adapter.typeList, newList));
        adapter.typeList.clear();
        adapter.typeList.addAll(newList);
        result.dispatchUpdatesTo(adapter);
        adapter.updated();
    }

    /**
     * Opens the app's Room database; callers close the instance they get.
     */
    final AppDatabase RoomDB() {
        return RoomDB(this);
    }
    /**
     * Builds a new database instance on each call, using the application context, a name from
     * resources and the version 1 to 2 migration.
     */
    public static AppDatabase RoomDB(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(),
                AppDatabase.class, context.getString(R.string.database)).addMigrations(AppDatabase.MIGRATION_1_2).build();
    }

    /**
     * Request code of the image picker, which lets onActivityResult tell its result apart from the
     * crop result.
     */
    private static final int PICKED_AVATAR = 101;
    /**
     * Asks any app that offers content to return an image; the result arrives in onActivityResult
     * under PICKED_AVATAR.
     */
    private void changeImage() {
        // Initialize intent
        Intent intent = new Intent();
        // set type
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The image MIME wildcard limits the picker to images.
        intent.setType("image/*");
        // Start activity for result
        startActivityForResult(intent, PICKED_AVATAR);
    }

    /**
     * Assigned in setupBilling and passed to every acknowledgePurchase call.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check condition
        if (requestCode == PICKED_AVATAR
                && resultCode == RESULT_OK
                && data != null) {
            // When result is OK

            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(100,100)
                    .start(this);
        }

        // The crop result is read whether or not the crop succeeded; only RESULT_OK uses it.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // Get filepath
                Uri pickedImage = result.getUri();
                try {
                    // Loads the cropped file as a bitmap; an IOException is only printed, and then
                    // neither the icon nor the upload is changed.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), pickedImage);
                    Attendant attendant = ((Global) getApplication()).getUserModel().getAttendantMap().get(((Global) getApplication()).getUserModel().getId());
                    if (attendant != null) {
                        attendant.setBitmapImage(bitmap);
                        runOnUiThread(() -> {
                            userIcon.setImageBitmap(WorklogAdapter.getRoundedCornerBitmap(attendant.getBitmapImage()));
                            userIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_fast));
                        });

                    }
                    // Result code 2 is set for whichever activity started this one.
                    setResult(2);

                    // The upload runs on a new thread because it performs blocking network I/O.
                    new Thread(() -> upload(pickedImage, ((Global) getApplication()).getUserModel().getId())).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
    }

    /**
     * Posts the cropped image and the user id as a multipart form to the upload endpoint, blocking
     * until the response is consumed.
     */
    private void upload(Uri imageUri, int userid) {
        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint comes from the lorvito.upload system property, with a built-in default when
        // the property is unset.
        HttpPost httppost = new HttpPost(System.getProperty("lorvito.upload", "http://upload.example:8081/uploadFile"));

        MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);


        // The file is opened from the URI's path, so this works only for file URIs.
        File file = new File(imageUri.getPath());

        FileBody fileBody = new FileBody(file);
        reqEntity.addPart("file", fileBody);
        // The form carries two parts, the image as "file" and the user id as text in "userid".
        reqEntity.addTextBody("userid", "" + userid);

        HttpEntity yourEntity = reqEntity.build();
        // Wraps the built entity and forwards every method to it; only writeTo adds anything, a
        // chain of stream wrappers.
        class ProgressiveEntity implements HttpEntity{
            @Override
            public boolean isRepeatable() {
                return yourEntity.isRepeatable();
            }
            @Override
            public boolean isChunked() {
                return yourEntity.isChunked();
            }
            @Override
            public long getContentLength() {
                return yourEntity.getContentLength();
            }
            @Override
            public Header getContentType() {
                return yourEntity.getContentType();
            }
            @Override
            public Header getContentEncoding() {
                return yourEntity.getContentEncoding();
            }
            @Override
            public InputStream getContent() throws IOException, IllegalStateException {
                return yourEntity.getContent();
            }
            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                // Passes every write, flush and close straight through to the wrapped stream.
                class ProxyOutputStream extends FilterOutputStream {

                    public ProxyOutputStream(OutputStream proxy) {
                        super(proxy);
                    }
                    public void write(int idx) throws IOException {
                        out.write(idx);
                    }
                    public void write(byte[] bts) throws IOException {
                        out.write(bts);
                    }
                    public void write(byte[] bts, int st, int end) throws IOException {
                        out.write(bts, st, end);
                    }
                    public void flush() throws IOException {
                        out.flush();
                    }
                    public void close() throws IOException {
                        out.close();
                    }
                }

                // Overrides the ranged write but still forwards it unchanged, so the bytes sent
                // are exactly those of the wrapped entity.
                class ProgressiveOutputStream extends ProxyOutputStream {
                    public ProgressiveOutputStream(OutputStream proxy) {
                        super(proxy);
                    }
                    public void write(byte[] bts, int st, int end) throws IOException {
                        out.write(bts, st, end);
                    }
                }
                // The multipart body is written through the wrapper chain into the connection's
                // stream.
                yourEntity.writeTo(new ProgressiveOutputStream(outstream));
            }
            @Override
            public boolean isStreaming() {
                return yourEntity.isStreaming();
            }
            @Override
            public void consumeContent() throws IOException {
                yourEntity.consumeContent();
            }
        }
        // The wrapper is the entity that is actually sent.
        httppost.setEntity(new ProgressiveEntity());
        try {
            // The response body is read to the end so the connection can be released; an
            // IOException is only printed.
            EntityUtils.consume(httpclient.execute(httppost).getEntity());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection manager is shut down in every case, since each upload creates its own
            // client.
            httpclient.getConnectionManager().shutdown();
        }
    }


    /**
     * Any local broadcast with the "remoteMessage" action starts a full data refresh.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    /**
     * Ends the billing connection opened in setupBilling.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early, with no user.
        if (billingClient != null)
            billingClient.endConnection();
    }

    /**
     * The receiver is unregistered when the screen pauses, so refreshes from broadcasts happen
     * only in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


    /**
     * Registers the refresh receiver, refreshes the data and makes the status bar transparent with
     * the layout drawn behind it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("remoteMessage"));
        updateData();
        // setStatusBarColor exists only from API 21, so the transparent status bar is applied only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);}
    }

    /**
     * Signs out of Google when that is how the user signed in, and the yes callback resets local
     * state and returns to StartActivity.
     */
    private void signOut() {
        // The no callback does nothing, so local data and preferences stay as they were.
        Google.signOutIfGoogleLogged(this, new ConfirmListener() {
            @Override
            public void yes() {
                clearLocalDB();
                runOnUiThread(() -> {
                    SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.clear();
                    // commit writes the cleared preferences synchronously, so they are empty
                    // before StartActivity starts.
                    editor.commit();

                    Intent intent = new Intent(MainActivity.this, StartActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing StartActivity,
                    // and finish closes this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public void no() {
            }
        });
    }
}
