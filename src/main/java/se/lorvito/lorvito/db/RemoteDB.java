/*
 * Sends the app's server calls as Volley string requests over HTTPS, each a PUT to a path under
 * URL, and hands results back through listener callbacks. Each public method builds its request,
 * attaches form parameters through getParams or a JSON body through getBody, then adds it to one
 * static queue that is created on first use from the application context. Replies are mapped to
 * model objects with the shared GlobalMapper. createGroup and joinGroup also add their result to
 * the UserModel held by the Global application, so that model must already be set when they run.
 * Volley delivers callbacks on the main thread, which lets the error paths show toasts directly.
 */
package se.lorvito.lorvito.db;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import se.lorvito.lorvito.R;
import se.lorvito.lorvito.ResultListener;
import se.lorvito.lorvito.misc.GlobalMapper;
import se.lorvito.lorvito.misc.Groups;
import se.lorvito.lorvito.misc.Validation;
import se.lorvito.lorvito.model.Attendant;
import se.lorvito.lorvito.model.Global;
import se.lorvito.lorvito.model.Group;
import se.lorvito.lorvito.model.Type;
import se.lorvito.lorvito.model.UserModel;
import se.lorvito.lorvito.model.Work;

public class RemoteDB {

    public static final String URL_STRING = System.getProperty("lorvito.server", "server.example:8081");
    public static final String URL = "https://" + URL_STRING;

    /**
     * Null until the first request, then reused by every call; it is only read or written inside
     * the synchronized queue method.
     */
    private static RequestQueue sharedQueue;

    /**
     * One queue for all requests, so its dispatcher threads are started once, not per request.
     */
    private static synchronized RequestQueue queue(Context context) {
        // The application context is used because this static queue outlives any single activity;
        // holding the passed Activity here would keep that Activity alive after it finishes.
        if (sharedQueue == null)
            sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
        return sharedQueue;
    }

    /**
     * Fetches the groups of userId and reports a parsed Groups object, null for an empty reply, or
     * error on a parse or network failure.
     */
    public static void getGroups(Activity mainActivity, String userId, DbGroupsLoadedListener dbGroupsLoadedListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/getgroups",
                string -> {
                    // An empty body is passed on as null instead of being given to the mapper,
                    // which would fail on input with no content.
                    if (string.isEmpty()) {
                        dbGroupsLoadedListener.loaded(null);
                        return;
                    }

                    try {
                        // Volley decodes a reply as ISO-8859-1 when it has no charset header, so
                        // re-encoding with that charset reproduces the raw bytes; the mapper then
                        // reads those bytes in the encoding it detects itself.
                        Groups userGroups = GlobalMapper.getInstance().readValue(string.getBytes(StandardCharsets.ISO_8859_1), Groups.class);
                        dbGroupsLoadedListener.loaded(userGroups);
                    } catch (IOException e) {
                        e.printStackTrace();
                        dbGroupsLoadedListener.error();
                    }
                },
                error -> {
                    System.err.println(error.getMessage());
                    dbGroupsLoadedListener.error();
                }
        ) {
        @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userId);
                return params;
            }
        };

        // Initial timeout 0 ms, one retry and a backoff multiplier of 1.0; most calls below set
        // the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(mainActivity).add(stringRequest);

    }

    /**
     * Creates a group named groupName owned by the current user and adds the group returned by the
     * server to the local UserModel.
     */
    public static void createGroup(Activity activity, String groupName, DbLoadedListener dbLoadedListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/newgroup",
                 response -> {
                     // The parsed Group is appended to the user's group list before loaded fires,
                     // so the listener already sees the new group.
                     try {
                         ((Global) activity.getApplication()).getUserModel().getGroups().add(GlobalMapper.getInstance().readValue(response, Group.class));
                         dbLoadedListener.loaded();
                     } catch (IOException e) {
                         dbLoadedListener.error();
                         System.err.println(e.getMessage());
                     }
                 },
                error -> {
                    dbLoadedListener.error();
                    System.err.println(error.getMessage());
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", groupName);
                // The owner id is read from the Global UserModel when Volley builds the body, so
                // that model must exist by then; the concatenation turns the int id into text.
                params.put("userid", ((Global) activity.getApplication()).getUserModel().getId() + "");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(activity).add(stringRequest);

    }

    /**
     * Logs in with the stored Global.userid instead of credentials and returns the UserModel the
     * server sends back, or null for an empty reply.
     */
    public static void signInWithUserId(Activity activity, DbUserLoadedListener dbUserLoadedListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/loginUserid",
                string -> {
                    if (string.isEmpty()) {
                        dbUserLoadedListener.loaded(null);
                        return;
                    }

                    try {
                        dbUserLoadedListener.loaded(GlobalMapper.getInstance().readValue(string, UserModel.class));
                    } catch (IOException e) {
                        e.printStackTrace();
                        dbUserLoadedListener.error();
                    }
                },
                error -> {
                    System.err.println(error.getMessage());
                    dbUserLoadedListener.error();
                    // Volley runs error listeners on the main thread, so a Toast can be shown
                    // straight from here.
                    Toast.makeText(activity, activity.getString(R.string.failedLogin), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("loginUserid", Global.userid);
                // Offset from UTC in milliseconds at the current instant, daylight saving
                // included; for example a device at UTC+2 sends "7200000" and one at UTC-5 sends
                // "-18000000".
                params.put("timezoneOffset", "" + TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(activity).add(stringRequest);

    }

    /**
     * loginOrRegistration serves twice: as the endpoint path and as the switch that decides how
     * the password argument is sent.
     */
    public static void signIn(Activity activity, String email, String loginOrRegistration, String password,
                              DbUserLoadedListener dbUserLoadedListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/" + loginOrRegistration,
                string -> {
                    if (string.isEmpty()) {
                        dbUserLoadedListener.loaded(null);
                        return;
                    }

                    try {
                        dbUserLoadedListener.loaded(GlobalMapper.getInstance().readValue(string, UserModel.class));
                    } catch (IOException e) {
                        e.printStackTrace();
                        dbUserLoadedListener.error();
                    }
                },
                error -> {
                    System.err.println(error.getMessage());
                    dbUserLoadedListener.error();
                    Toast.makeText(activity, activity.getString(R.string.failedLogin), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                // Only the exact value "login" sends a password, passed through
                // Validation.fixPass; any other path sends the same argument unchanged under the
                // "token" key.
                if ("login".equals(loginOrRegistration)) {
                    params.put("password", Validation.fixPass(password));
                } else {
                    params.put("token", password);
                }
                params.put("userid", Global.userid);
                params.put("timezoneOffset", "" + TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(activity).add(stringRequest);

    }

    /**
     * Registers a finished workout as a JSON body and hands a locally built Work to loadedOne,
     * taking only its id from the server's reply.
     */
    public static void finishWorkout(Activity activity,
                                     int userid,
                                     int groupId,
                                     int typeId,
                                     String actionType,
                                     int rating,
                                     String comment,
                                     DbWorkLoadedListener workLoadedListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/workoutcomplete",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Work work = new Work();
                        if (response != null) {
                            try {
                                // The reply is expected to be the new record's id as plain text; a
                                // reply that does not parse as an int, such as "ok", is swallowed
                                // and the Work keeps its default id.
                                work.setId(Integer.parseInt(response));
                            } catch (Exception ignore) {}
                        }

                        // The returned Work is rebuilt from the arguments rather than read from
                        // the server, so its date is the time of the reply, not the timestamp that
                        // went out in the request body.
                        work.setDate(new Date());
                        work.setGroupid(groupId);
                        work.setUserid(userid);
                        work.setType(actionType);
                        work.setTypeId(typeId);
                        work.setComment(comment);
                        work.setRating(rating);
                        workLoadedListener.loadedOne(work);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.err.println(error.getMessage());
                        Toast.makeText(activity, "Failed to register workout. Please try again later", Toast.LENGTH_SHORT).show();
                        workLoadedListener.error();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                try {
                    Work work = new Work();
                    work.setDate(new Date());
                    work.setGroupid(groupId);
                    work.setUserid(userid);
                    work.setType(actionType);
                    work.setTypeId(typeId);
                    work.setComment(comment);
                    work.setRating(rating);

                    return GlobalMapper.getInstance().writeValueAsBytes(work);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Needed because a Volley request otherwise labels its body as form-encoded, which
                // would not match the JSON bytes from getBody.
                return "application/json;charset=UTF-8";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(activity).add(stringRequest);

    }

    /**
     * Sends the whole Type as JSON and returns the server's copy of it, decoded with the same
     * ISO-8859-1 re-encoding as getGroups.
     */
    public static void addOrUpdateType(Activity activity, Type type, DbTypeLoadedListener dbLoaded) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/addtype",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            dbLoaded.loaded(GlobalMapper.getInstance().readValue(response.getBytes(StandardCharsets.ISO_8859_1), Type.class));
                        } catch (IOException e) {
                            dbLoaded.error();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors reach the listener here without being logged, unlike most
                        // other calls in this class.
                        dbLoaded.error();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                try {
                    return GlobalMapper.getInstance().writeValueAsBytes(type);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json;charset=UTF-8";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(activity).add(stringRequest);

    }

    /**
     * Loads the work records of userId, optionally limited by fromdate, and passes the list to
     * loaded.
     */
    public static void getWorkForUser(Activity mainActivity,
                                      final int userid,
                                      Date fromdate,
                                      DbWorkLoadedListener dbLoaded) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/getwork",
                string -> {
                    try {
                        // The server wraps the records in a WorkContainer; only its work list
                        // reaches the listener.
                        dbLoaded.loaded(GlobalMapper.getInstance().readValue(string.getBytes(StandardCharsets.ISO_8859_1),
                                WorkContainer.class).getWork());
                    } catch (IOException e) {
                        dbLoaded.error();
                        e.printStackTrace();
                    }
                },
                error -> dbLoaded.error()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid + "");
                // With no fromdate the parameter is left out entirely; otherwise it is
                // milliseconds since the epoch, so a Date one second after the epoch is sent as
                // "1000".
                if (fromdate != null) {
                    params.put("fromdateInMillis", fromdate.getTime() + "");
                }
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(mainActivity).add(stringRequest);

    }

    /**
     * Any successful reply counts as success: the body is ignored, and the local UserModel is left
     * unchanged by this method.
     */
    public static void leaveGroup(Activity activity, int userid, int groupid, DbLoadedListener dbLoadedListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/leavegroup",
                response -> dbLoadedListener.loaded(),
                error -> dbLoadedListener.error()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid + "");
                params.put("groupid", groupid + "");
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(activity).add(stringRequest);

    }

    /**
     * Only the type's id is sent; the body of a successful reply is ignored.
     */
    public static void deleteType(Activity activity, Type type, DbLoadedListener dbLoadedListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/removetype",
                response -> dbLoadedListener.loaded(),
                error -> dbLoadedListener.error()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("typeId", type.getId() + "");
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        queue(activity).add(stringRequest);

    }

    /**
     * Sends the push token and account details; the reply is ignored and failures are only logged.
     * No retry policy is set here, so Volley's default policy applies.
     */
    public static void updateFirebaseToken(Task<InstanceIdResult> task, int userid, Boolean bought,
                                           String versionAndCountry, Activity activity) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/updatetoken",
                response -> {
                },
                error -> System.err.println(error.getMessage())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid + "");
                // bought is optional; when it is null the parameter is left out instead of being
                // sent as text.
                if (bought != null) {
                    params.put("bought", bought.toString());
                }
                // Concatenating with an empty string sends a null versionAndCountry as the text
                // "null".
                params.put("versionAndCountry", versionAndCountry + "");
                // The token is read from the task's result when Volley builds the body; a null
                // task or a null result sends an empty token.
                params.put("token", task != null && task.getResult() != null ? task.getResult().getToken() : "");
                params.put("timezoneOffset", "" + TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                return params;
            }
        };

        queue(activity).add(stringRequest);
    }

    /**
     * Renames the user identified by userid; the reply is ignored, errors are only printed, and
     * Volley's default retry policy applies.
     */
    public static void updateName(String userid, String newName, Activity activity) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/updateName",
                response -> {
                },
                error -> System.err.println(error.getMessage())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("loginUserid", userid);
                params.put("newName", newName);
                params.put("timezoneOffset", "" + TimeZone.getDefault().getOffset(System.currentTimeMillis()));
                return params;
            }
        };

        queue(activity).add(stringRequest);
    }

    /**
     * Asks the server for an invitation code for groupid and reports the trimmed reply as the
     * code.
     */
    public static void generateInvitationCode(Activity activity, final int userid, Integer groupid, ResultListener resultListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/generateInvitationCode",
                response -> {
                    // A null or blank reply and any network error both produce the
                    // couldNotGenerateCode message, so the caller cannot tell them apart.
                    if (response == null || response.trim().isEmpty()) {
                        resultListener.error(activity.getString(R.string.couldNotGenerateCode));
                        return;
                    }

                    resultListener.result(response.trim());
                },
                error -> resultListener.error(activity.getString(R.string.couldNotGenerateCode))
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid + "");
                // A null groupid is sent as the text "null" because of the string concatenation.
                params.put("groupid", groupid + "");
                return params;
            }
        };

        queue(activity).add(stringRequest);

    }

    /**
     * Joins the group behind an invitation code, adds the group and its attendants to the local
     * UserModel, and reports a readable message either way.
     */
    public static void joinGroup(Activity activity, int userid, String code, ResultListener resultListener) {
        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                URL + "/joingroup",
                response -> {
                    if (response == null || response.trim().isEmpty()) {
                        resultListener.error(activity.getString(R.string.couldNotJoinGroup));
                        return;
                    }

                    try {
                        Group newGroup = GlobalMapper.getInstance().readValue(response, Group.class);
                        ((Global) activity.getApplication()).getUserModel().getGroups().add(newGroup);
                        // Attendants are keyed by id in the user's attendant map, so one already
                        // known from another group is replaced by this group's copy.
                        for (Attendant a : newGroup.getAttendants())
                            ((Global) activity.getApplication()).getUserModel().getAttendantMap().put(a.getId(), a);
                        // The success text is the joined string resource followed by the group
                        // name.
                        resultListener.result(activity.getString(R.string.joined) + " " + newGroup.getName());
                    } catch (IOException e) {
                        e.printStackTrace();
                        resultListener.error(activity.getString(R.string.couldNotJoinGroup));
                    }
                },
                error -> {
                    // No network response on timeouts or missing connection
                    int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                    // 208 only reaches this branch through the parseNetworkResponse override
                    // below; 404 maps to unknownCode, and every other code, including -1, gets the
                    // generic message.
                    if (statusCode == 208)
                        resultListener.error(activity.getString(R.string.codeAlreadyTaken));
                    else if (statusCode == 404)
                        resultListener.error(activity.getString(R.string.unknownCode));
                    else
                        resultListener.error(activity.getString(R.string.couldNotJoinGroup));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", userid + "");
                // A null code is sent as the text "null" because of the string concatenation.
                params.put("code", code + "");
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley takes every 2xx as success; 208 (code already taken) is an error here.
                return response.statusCode == 208 ? Response.error(new VolleyError(response)) : super.parseNetworkResponse(response);
            }
        };

        queue(activity).add(stringRequest);

    }
}
