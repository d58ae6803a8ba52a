package kd.hr.haos.mservice.test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.query.SchemeQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 获取短信信息
 */
public class TestToolsPlugin extends HRDataBaseEdit {

    /**
     * Used only to log failures of the JSON tool.
     */
    private static final Log logger = LogFactory.getLog(TestToolsPlugin.class);

    /**
     * Keys of buttons, fields and entry grids on the bound form, shared by registerListener,
     * click, afterDoOperation and the helpers.
     */
    private static final String SEARCHMSGBTN = "searchmsg";
    private static final String MSGNUMBER = "msgnumber";
    private static final String MSGENTRY = "msgentry";
    private static final String SERVICEBTN = "servicebtn";
    private static final String CLOUDID = "cloudid";
    private static final String APPID = "appid";
    private static final String SERVICENAME = "servicename";
    private static final String METHODNAME = "methodname";
    /**
     * Entry grid whose rows getParams turns into call arguments; saveToCache stores its collection
     * and the copy operation rebuilds it.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String PARAMTYPE = "paramtype";
    private static final String PARAMARRTYPE = "paramarrtype";
    private static final String PARAMKEY = "paramkey";
    private static final String PARAMDATA = "paramdata";
    /**
     * Key in the map returned by getParams that says whether every row converted; afterDoOperation
     * casts it to boolean, so getParams puts it on every return path.
     */
    private static String PARAMRESULT = "issuccess";
    /**
     * Key in the getParams map for the argument list; it is absent when the entry grid is empty,
     * and invokeMethod then receives null.
     */
    private static String PARAMS = "params";
    private static String SERVICERESPONSE = "serviceresponse";
    /**
     * App cache name holding the call history, used by saveToCache, getDataFromCache and the copy
     * operation.
     */
    private static String APPID_HJM = "hjm";
    /**
     * Prefix that getCacheKey joins with the current user id, giving each user a separate history.
     */
    private static String CACHE_KEY_PRE = "TestToolsPlugin-CACHE-";
    /**
     * Highest argument count invokeMethod accepts; it matches the last case of its switch.
     */
    private static int MAX_PARAM_SIZE = 10;
    /**
     * Initial capacity for the maps, sets and lists the parse helpers build; it does not limit
     * their size.
     */
    private static int INIT_HASH_SIZE = 8;
    /**
     * History cap: saveToCache drops the oldest entry once the list reaches this size.
     */
    private static int MAX_LIST_SIZE = 500;
    /**
     * Keys of the history grid and its columns, filled by getDataFromCache.
     */
    private static final String LISTENTRYENTITY = "listentryentity";
    private static final String LISTCLOUDID = "listcloudid";
    private static final String LISTAPPID = "listappid";
    private static final String LISTSERVICENAME = "listservicename";
    private static final String LISTMETHODNAME = "listmethodname";
    private static final String LISTPARAMS = "listparams";
    /**
     * Column for the time stamp saveToCache records with each entry.
     */
    private static final String SERVICEDATE = "servicedate";
    private static final String SEARCHSERVICEBTN = "searchservicebtn";
    private static final String COPYSERVICEBTN = "copyservicebtn";
    private static final String DECRYPTION = "decryption";


    /**
     * Message-center fields shown by setMsgInfo; grid row i shows column i of this list, in this
     * order.
     */
    private static List<String> MSG_SHOW_COLs = Arrays.asList("number","msgtitle","msgtag","sendtime","params");
    static final int DEFAULT_INITIAL_CAPACITY = 16;

    /**
     * Adds click listeners for the buttons handled in click; SERVICEBTN gets one too, though click
     * has no branch for it and its work runs in afterDoOperation. Each key must exist on the form,
     * because the returned control is used directly.
     */
    @Override
    public void registerListener(EventObject evn) {
        super.registerListener(evn);
        Button buttonmsg = this.getView().getControl(SEARCHMSGBTN);
        buttonmsg.addClickListener(this);

        Button servicebtn = this.getView().getControl(SERVICEBTN);
        servicebtn.addClickListener(this);

        Button searchservicebtn = this.getView().getControl(SEARCHSERVICEBTN);
        searchservicebtn.addClickListener(this);

        Button decryption = this.getView().getControl(DECRYPTION);
        decryption.addClickListener(this);

        Button jsonbtn = this.getView().getControl("jsonbtn");
        jsonbtn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key; the data entity read below is used by the
        // message and JSON branches.
        super.click(evt);
        Control source = (Control) evt.getSource();
        DynamicObject data = this.getModel().getDataEntity();
        if (HRStringUtils.equals(SEARCHMSGBTN,source.getKey())) {
            /****** 获取短信配置 ******/
            this.getModel().deleteEntryData(MSGENTRY);
            // The old rows were removed first, so a failed lookup leaves the grid empty rather
            // than showing the previous message.
            String msgNumber = data.getString(MSGNUMBER);
            if (HRStringUtils.isEmpty(msgNumber)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写消息编码进行查询",
                    "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]));
                return;
            }
            // Loads the hrcs_msgcenter record whose number equals the input; if none matches, the
            // user is told and the grid stays empty.
            HRBaseServiceHelper service = new HRBaseServiceHelper("hrcs_msgcenter");
            DynamicObject msg = service.loadDynamicObject(new QFilter("number", "=", msgNumber));
            if (ObjectUtils.isEmpty(msg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有查询到数据",
                    "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]));
                return ;
            }
            setMsgInfo(msg);
        } else if (HRStringUtils.equals(SEARCHSERVICEBTN,source.getKey())) {
            // Refills the history grid from the cache; no field on the form is checked for this.
            getDataFromCache();
        } else if (DECRYPTION.equals(source.getKey())) {
            // Loads the filter scheme whose id is in schemaid and shows its text; a missing scheme
            // or an empty scheme body ends the branch without a message.
            String schemeId = this.getModel().getDataEntity().getString("schemaid");
            FilterScheme filterScheme = new SchemeQuery().getScheme(schemeId);
            if (filterScheme == null) {
                return;
            }
            String scheme = filterScheme.getScheme();
            if (StringUtils.isEmpty(scheme)) {
                return;
            }
            // The scheme body is Base64-serialized data read as a list of maps whose values are
            // lists; only the first element of the first map's FieldName list is shown in the
            // schemadetails editor.
            List<Map<String, List<Object>>> rows = (List<Map<String, List<Object>>>) SerializationUtils.deSerializeFromBase64(scheme);
            scheme = rows.get(0).get("FieldName").get(0).toString();
            CodeEdit edit = this.getView().getControl("schemadetails");
            edit.setText(scheme);
        } else if ("jsonbtn".equals(source.getKey())) {
            // JSON tool: calls the service with one argument parsed from the requestparam editor,
            // typed by looking up the method on the local class named in classpath. Any exception
            // in this branch is written to the response editor and logged, not thrown.
            try {
                CodeEdit edit = this.getView().getControl("requestparam");
                String requestparam = edit.getText();
                String cloudId = data.getString(CLOUDID);
                String appId = data.getString(APPID);
                String serviceName = data.getString(SERVICENAME);
                String classpath = data.getString("classpath");
                if (StringUtils.isEmpty(classpath)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写接口类全路径",
                            "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]));
                    return;
                }
                String methodName = data.getString(METHODNAME);
                Class<?> serviceClass = null;
                try {
                    // If the class is not found its message is shown and serviceClass stays null,
                    // so the branch ends without a call.
                    serviceClass = Class.forName(classpath);
                } catch (ClassNotFoundException e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
                if (serviceClass != null) {
                    // The first public method with a matching name is used; getMethods returns
                    // methods in no particular order, so with overloads the chosen parameter type
                    // can vary. If no name matches, nothing is called and the response editor
                    // keeps its text.
                    for (Method method : serviceClass.getMethods()) {
                        if (method.getName().equals(methodName)) {
                            Class<?>[] parameterTypes = method.getParameterTypes();
                            // Only the first parameter type is read: a method with no parameters
                            // gets an empty array, any other gets a one-element array holding the
                            // JSON parsed to that type. Example: a method taking Long with text 5
                            // is called with one argument 5L.
                            Object[] request = parameterTypes.length == 0 ? new Object[0]
                                    : new Object[]{JSON.parseObject(requestparam, parameterTypes[0])};
                            Object result = HRMServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, request);
                            // Every value fastjson writes passes through dealDynaObjectData, so
                            // DynamicObject results print as nested maps of property values.
                            ValueFilter valueFilter = (o, s, o1) -> dealDynaObjectData(o1);
                            // Pretty printed, keeping map entries whose value is null and writing
                            // dates in fastjson's default date format.
                            String pretty = JSON.toJSONString(result, valueFilter,
                                    SerializerFeature.PrettyFormat,
                                    SerializerFeature.WriteMapNullValue,
                                    SerializerFeature.WriteDateUseDateFormat);
                            CodeEdit response = this.getView().getControl(SERVICERESPONSE);
                            response.setText(pretty);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                CodeEdit response = this.getView().getControl(SERVICERESPONSE);
                response.setText(e.toString());
                logger.error("TestToolsPlugin#error",e);
            }
        }
    }

    /**
     * Runs after the form operation whose key equals a button key: SERVICEBTN makes the typed
     * service call, COPYSERVICEBTN loads a history entry back into the form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObject data = this.getModel().getDataEntity();
        if (HRStringUtils.equals(SERVICEBTN,afterDoOperationEventArgs.getOperateKey())) {
            /****** 调用服务接口 ******/
            if (this.valideServiceParams()) {
                String cloudId = data.getString(CLOUDID);
                String appId = data.getString(APPID);
                String serviceName = data.getString(SERVICENAME);
                String methodName = data.getString(METHODNAME);

                try {
                    /****** 目前命令参数最多十个 ******/
                    Map<String, Object> result = this.getParams();
                    // When PARAMRESULT is false, getParams has already shown the row errors and no
                    // call is made.
                    if ((boolean) result.get(PARAMRESULT)) {
                        // PARAMS is null when the entry grid has no rows, and invokeMethod then
                        // calls with no arguments. With more than ten arguments invokeMethod shows
                        // a notice and returns null, which is then printed and saved like any
                        // result.
                        Object returnInfo =  this.invokeMethod(cloudId,appId,serviceName,methodName,(List<Object>) result.get(PARAMS));
                        // Same conversion as the JSON tool: each written value goes through
                        // dealDynaObjectData.
                        ValueFilter valueFilter = new ValueFilter() {
                            @Override
                            public Object process(Object o, String s, Object o1) {
                                return dealDynaObjectData(o1);
                            }
                        };
                        String pretty = JSON.toJSONString(returnInfo, valueFilter,
                                SerializerFeature.PrettyFormat,
                                SerializerFeature.WriteMapNullValue,
                                SerializerFeature.WriteDateUseDateFormat);
                        // History is saved only after the call returns; a call that throws adds
                        // nothing to it.
                        CodeEdit edit = this.getView().getControl(SERVICERESPONSE);
                        edit.setText(pretty);
                        /****** 保存历史记录 ******/
                        saveToCache();
                    }
                } catch (Exception e) {
                    // A missing service becomes one general notice: either the cause is
                    // ClassNotFoundException or the message contains the localized
                    // service-implementation-not-found text for the current locale. Any other
                    // exception is shown with its own message and rethrown to the framework.
                    if (!(e.getCause() instanceof ClassNotFoundException) &&
                            (e.getMessage() == null ||
                                    e.getMessage().indexOf(ResManager.loadKDString("服务实现未找到",
                                            "TestToolsPlugin_0",
                                            "hrmp-hbpm-formplugin",
                                            new Object[0]
                                            )) <= -1)) {
                        this.getView().showErrorNotification(e.getMessage());
                        throw e;
                    }
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "服务不存在，请检查应用标识、服务配置以及参数",
                            "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]
                    ));
                }
            }
        } else if (HRStringUtils.equals(COPYSERVICEBTN,afterDoOperationEventArgs.getOperateKey())) {
            // 复制接参数到当前页面
            EntryGrid entryGrid = this.getControl(LISTENTRYENTITY);
            // Copy operation: exactly one selected history row is required, and its index picks
            // the entry from the cached list.
            int[] selectIndex = entryGrid.getSelectRows();
            if (selectIndex == null || selectIndex.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择数据",
                        "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]));
                return;
            }
            if (selectIndex.length > 1 ) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能选择一条数据",
                        "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]));
                return;
            }
            // Reads the cache, not the grid: grid row i matches cache entry i because
            // getDataFromCache fills rows in list order, as long as the cache has not changed
            // since then. If the index is past the list end, nothing is copied but the view still
            // refreshes.
            String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
            if (HRStringUtils.isNotEmpty(cacheStringData)) {
                List<Map<String ,Object>> personalData = (List<Map<String ,Object>>)SerializationUtils.deSerializeFromBase64(cacheStringData);
                if (!ObjectUtils.isEmpty(personalData) && personalData.size() > selectIndex[0]) {
                    Map<String, Object> info = personalData.get(selectIndex[0]);
                    // cloudid; appid; servicename; methodname;
                    this.getModel().setValue(CLOUDID,info.get(CLOUDID));
                    this.getModel().setValue(APPID,info.get(APPID));
                    this.getModel().setValue(SERVICENAME,info.get(SERVICENAME));
                    this.getModel().setValue(METHODNAME,info.get(METHODNAME));
                    // The current parameter rows are removed so the copied entry's rows replace
                    // them instead of being appended.
                    this.getModel().deleteEntryData(ENTRYENTITY);
                    // paramtype; paramarrtype; paramkey; paramdata;
                    DynamicObjectCollection entries = (DynamicObjectCollection) info.get(ENTRYENTITY);
                    // The stored value is the entry collection saved by saveToCache; rows are
                    // created in one batch and then filled by index.
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, entries.size());
                    for (int i=0;i<entries.size();i++) {
                        DynamicObject entryInfo = entries.get(i);
                        this.getModel().setValue(PARAMTYPE,entryInfo.getString(PARAMTYPE), i);
                        this.getModel().setValue(PARAMARRTYPE,entryInfo.getString(PARAMARRTYPE), i);
                        this.getModel().setValue(PARAMKEY,entryInfo.getString(PARAMKEY), i);
                        // Both paramdata and paramdata_tag get the stored paramdata_tag text,
                        // since getParams reads argument values from paramdata_tag.
                        this.getModel().setValue(PARAMDATA,entryInfo.getString("paramdata_tag"), i);
                        this.getModel().setValue("paramdata_tag",entryInfo.getString("paramdata_tag"), i);
                    }
                }
            }
            // Refreshes the whole view so header and entry changes appear; it runs even when
            // nothing was copied.
            this.getView().updateView();
        }
    }

    /**
     * Creates one msgentry row per MSG_SHOW_COLs entry up front, so a column missing from the
     * record's type leaves its row blank instead of shifting later rows. The params field holds
     * Base64-serialized data and is shown deserialized; an empty params value leaves the data cell
     * unset.
     */
    private void setMsgInfo(DynamicObject msg) {
        // msgcolname; msgcolcode; msgcoldata
        IDataEntityType dataEntityType = msg.getDataEntityType();
        DataEntityPropertyCollection props = dataEntityType.getProperties();
        this.getModel().batchCreateNewEntryRow(MSGENTRY, MSG_SHOW_COLs.size());
        for (int i=0; i< MSG_SHOW_COLs.size(); i++ ) {
            String col = MSG_SHOW_COLs.get(i);
            IDataEntityProperty prop = props.get(col);
            if (ObjectUtils.isEmpty(prop))  continue;
            this.getModel().setValue("msgcolname",prop.getDisplayName(), i);
            this.getModel().setValue("msgcolcode",col,i);
            if (HRStringUtils.equals("params" , col)) {
                String info = msg.getString(col);
                if (HRStringUtils.isNotEmpty(info)) {
                    Object content = SerializationUtils.deSerializeFromBase64(info);
                    this.getModel().setValue("msgcoldata",content,i);
                }
            } else {
                this.getModel().setValue("msgcoldata",msg.get(col),i);
            }
        }

    }

    /**
     * Checks cloud id, app id, service name and method name in that order and reports only the
     * first empty one; returns true only when all four are filled.
     */
    private boolean valideServiceParams() {
        DynamicObject data = this.getModel().getDataEntity();
        String cloudid = data.getString(CLOUDID);
        String appId = data.getString(APPID);
        String serviceName = data.getString(SERVICENAME);
        String methodName = data.getString(METHODNAME);
        if (HRStringUtils.isEmpty(cloudid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写云应用标识",
                            "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]));
            return false;
        }
        if (HRStringUtils.isEmpty(appId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写应用标识",
                    "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]));
            return false;
        }
        if (HRStringUtils.isEmpty(serviceName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写服务名称",
                    "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]));
            return false;
        }
        if (HRStringUtils.isEmpty(methodName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写服务方法",
                    "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Builds the positional argument list from the entry rows and returns a map with PARAMRESULT
     * and, on success, PARAMS. Errors from every row are collected with 1-based row numbers and
     * shown together in one notice.
     */
    private Map<String, Object> getParams() {
        Map<String, Object> result = new HashMap<>();
        StringBuilder errorInfo = new StringBuilder();
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObjectCollection params = data.getDynamicObjectCollection(ENTRYENTITY);
        // An empty grid is a success with no PARAMS key, which invokeMethod treats as zero
        // arguments.
        if (ObjectUtils.isEmpty(params)) {
            result.put(PARAMRESULT, true);
            return result;
        }
        List<Object> resultData = new ArrayList<>();
        for (int i = 0; i < params.size(); i++) {
            DynamicObject param = params.get(i);
            String paramtype = param.getString(PARAMTYPE);
            String paramarrtype = param.getString(PARAMARRTYPE);
            String paramkey = param.getString(PARAMKEY);
            // The argument text comes from paramdata_tag, not paramdata.
            String paramdata = param.getString("paramdata_tag");
            boolean success = true;
            // A row with no type, key and value is skipped and adds no argument, so positions
            // follow the non-blank rows: a blank row, then an int single row with 5, give the list
            // [5]. The collection type is not part of this test.
            if (HRStringUtils.isEmpty(paramtype) &&
                    HRStringUtils.isEmpty(paramkey) &&
                    HRStringUtils.isEmpty(paramdata)) {
                continue;
            }
            if (HRStringUtils.isEmpty(paramtype)) {
                errorInfo.append(String.format(ResManager.loadKDString("第%s行请选择参数类型\n",
                        "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]), i + 1));
                success = false;
            }
            if (HRStringUtils.isEmpty(paramarrtype)) {
                errorInfo.append(String.format(ResManager.loadKDString("第%s行请选择参数集合类型\n",
                        "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]), i + 1));
                success = false;
            }
            // An entity code is needed only for dynamicObject rows, because getDataFromDb loads
            // from that entity.
            if (HRStringUtils.equals("dynamicObject", paramtype) && HRStringUtils.isEmpty(paramkey)) {
                errorInfo.append(String.format(ResManager.loadKDString("第%s行请选择实体编码\n",
                        "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]), i + 1));
                success = false;
            }
            if (HRStringUtils.isEmpty(paramdata)) {
                errorInfo.append(String.format(ResManager.loadKDString("第%s行请填写参数值\n",
                        "TestToolsPlugin_0",
                        "hrmp-hbpm-formplugin",
                        new Object[0]), i + 1));
                success = false;
            }
            // A row is converted only if all its checks passed; a collection type other than
            // single, array, list or set adds nothing, which moves later arguments down one
            // position.
            if (success) {
                try {
                    if (HRStringUtils.equals("single", paramarrtype)) {
                        this.dealSingleTypeData(paramtype, paramkey, paramdata, resultData);
                    } else if (HRStringUtils.equals("array", paramarrtype)) {
                        this.dealArrayTypeData(paramtype, paramkey, paramdata, resultData);
                    } else if (HRStringUtils.equals("list", paramarrtype)) {
                        this.dealListTypeData(paramtype, paramkey, paramdata, resultData);
                    } else if (HRStringUtils.equals("set", paramarrtype)) {
                        this.dealSetTypeData(paramtype, paramkey, paramdata, resultData);
                    }
                } catch (Exception e) {
                    // Any conversion failure, such as a number format error or an entity load
                    // wrapped by getDataFromDb, becomes a parse error for that row; it adds no
                    // argument, and because errorInfo is then non-empty the whole result fails
                    // below.
                    errorInfo.append(String.format(ResManager.loadKDString("第%s行参数值解析错误\n",
                            "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]), i + 1));
                    result.put(PARAMRESULT, false);
                }
            }
        }
        // Success requires no messages at all; PARAMS is set only on success.
        if (HRStringUtils.isNotEmpty(errorInfo.toString())) {
            this.getView().showErrorNotification(errorInfo.toString());
            result.put(PARAMRESULT, false);
        } else {
            result.put(PARAMS, resultData);
            result.put(PARAMRESULT, true);

        }
        return result;
    }

    /**
     * 处理单个参数的类型
     */
    private void dealSingleTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData) throws ParseException {
        // Appends one converted value for the row's paramtype; an unknown type appends nothing.
        // int and long use the strict parse methods, so surrounding spaces fail; boolean is true
        // only for true in any case; map parses JSON text; dynamicObject loads by the
        // comma-separated ids in paramdata and passes element 0 of the loaded array, or null when
        // it is empty.
        if (HRStringUtils.equals("int", paramtype)) {
            resultData.add(Integer.parseInt(paramdata));
        } else if (HRStringUtils.equals("long", paramtype)) {
            resultData.add(Long.parseLong(paramdata));
        } else if (HRStringUtils.equals("boolean", paramtype)) {
            resultData.add(Boolean.parseBoolean(paramdata));
        } else if (HRStringUtils.equals("string", paramtype)) {
            resultData.add(paramdata);
        } else if (HRStringUtils.equals("date", paramtype)) {
            resultData.add(HRDateTimeUtils.parseDate(String.valueOf(paramdata)));
        } else if (HRStringUtils.equals("map", paramtype)) {
            resultData.add(JSON.parseObject(paramdata, Map.class));
        } else if (HRStringUtils.equals("dynamicObject", paramtype)) {
            DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
            resultData.add(ObjectUtils.isEmpty(datas) ? null : datas[0]);
        }
    }

    /**
     * Same type dispatch as dealSingleTypeData, but the text is a comma-separated list turned into
     * a typed array: int with 1,2,3 gives an Integer array of 1, 2 and 3. dynamicObject passes the
     * whole loaded array.
     */
    private void dealArrayTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData) throws ParseException {
        if (HRStringUtils.equals("int", paramtype)) {
            resultData.add(this.parseIntegerList(paramdata).toArray(new Integer[0]));
        } else if (HRStringUtils.equals("long", paramtype)) {
            resultData.add(this.parseLongList(paramdata).toArray(new Long[0]));
        } else if (HRStringUtils.equals("boolean", paramtype)) {
            resultData.add(this.parseBooleanList(paramdata).toArray(new Boolean[0]));
        } else if (HRStringUtils.equals("date", paramtype)) {
            resultData.add(this.parseDateList(paramdata).toArray(new Date[0]));
        } else if (HRStringUtils.equals("string", paramtype)) {
            resultData.add(this.parseStringList(paramdata).toArray(new String[0]));
        } else if (HRStringUtils.equals("map", paramtype)) {
            resultData.add(this.parseMapList(paramdata).toArray(new HashMap[0]));
        } else if (HRStringUtils.equals("dynamicObject", paramtype)) {
            DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
            resultData.add(datas);
        }
    }

    /**
     * Comma-separated values become a List in input order with duplicates kept; dynamicObject
     * copies the loaded array into a List.
     */
    private void dealListTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData) throws ParseException {
        if (HRStringUtils.equals("int", paramtype)) {
            resultData.add(this.parseIntegerList(paramdata));
        } else if (HRStringUtils.equals("long", paramtype)) {
            resultData.add(this.parseLongList(paramdata));
        } else if (HRStringUtils.equals("boolean", paramtype)) {
            resultData.add(this.parseBooleanList(paramdata));
        } else if (HRStringUtils.equals("string", paramtype)) {
            resultData.add(this.parseStringList(paramdata));
        } else if (HRStringUtils.equals("date", paramtype)) {
            resultData.add(this.parseDateList(paramdata));
        } else if (HRStringUtils.equals("map", paramtype)) {
            resultData.add(this.parseMapList(paramdata));
        } else if (HRStringUtils.equals("dynamicObject", paramtype)) {
            DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
            resultData.add(Arrays.stream(datas).collect(Collectors.toList()));
        }
    }

    /**
     * Like the list variant but into HashSets, so duplicates collapse and order is lost: long with
     * 3,1,3 gives a set holding 1 and 3.
     */
    private void dealSetTypeData(String paramtype, String paramkey, String paramdata, List<Object> resultData) throws ParseException {
        if (HRStringUtils.equals("int", paramtype)) {
            resultData.add(parseIntegerSet(paramdata));
        } else if (HRStringUtils.equals("long", paramtype)) {
            resultData.add(parseLongSet(paramdata));
        } else if (HRStringUtils.equals("boolean", paramtype)) {
            resultData.add(parseBooleanSet(paramdata));
        } else if (HRStringUtils.equals("string", paramtype)) {
            resultData.add(parseStringSet(paramdata));
        } else if (HRStringUtils.equals("date", paramtype)) {
            resultData.add(parseDateSet(paramdata));
        } else if (HRStringUtils.equals("map", paramtype)) {
            resultData.add(parseMapSet(paramdata));
        } else if (HRStringUtils.equals("dynamicObject", paramtype)) {
            DynamicObject[] datas = getDataFromDb(paramkey, paramdata);
            resultData.add(Arrays.stream(datas).collect(Collectors.toSet()));
        }
    }

    /**
     * Splits on commas only; String.split drops trailing empty strings, so 1,2, gives 1 and 2,
     * while an empty piece inside, as in 1,,2, makes parseInt throw.
     */
    private Object parseIntegerSet(String paramdata) {
        Set<Integer> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Integer.parseInt(data));
        }
        return result;
    }

    private Object parseLongSet(String paramdata) {
        Set<Long> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Long.parseLong(data));
        }
        return result;
    }

    /**
     * Any piece other than true, in any case, becomes false, so no text fails here; the set holds
     * at most two values.
     */
    private Object parseBooleanSet(String paramdata) {
        Set<Boolean> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Boolean.parseBoolean(data));
        }
        return result;
    }

    /**
     * Pieces keep their spaces: the text a, b yields the strings a and " b" as two different
     * members.
     */
    private Object parseStringSet(String paramdata) {
        Set<String> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(data);
        }
        return result;
    }

    /**
     * Each piece goes to HRDateTimeUtils.parseDate; its ParseException reaches getParams and is
     * reported as a row parse error.
     */
    private Object parseDateSet(String paramdata) throws ParseException {
        Set<Date> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(HRDateTimeUtils.parseDate(String.valueOf(data)));
        }
        return result;
    }

    /**
     * Splits the text into JSON objects at each }, and adds back the brace the split removed:
     * {"a":1},{"b":2} becomes {"a":1} and {"b":2}, the last piece already ending in a brace. trim
     * lets a space follow the comma. The split is textual, so each object must be flat with no },
     * inside it.
     */
    private Object parseMapSet(String paramdata) throws ParseException {
        Set<Map> result = new HashSet<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split("},");
        for (String data : datas) {
            data = data.trim();
            if (!data.endsWith("}")) {
                data = data + "}";
            }
            Map<String,Object> mapdata = (Map<String,Object>) JSON.parseObject(data, Map.class);
            // 以 DATE 结尾的值按日期解析
            for (Map.Entry<String, Object> entry : mapdata.entrySet()) {
                // A value whose text ends in DATE has those four characters cut and the rest
                // parsed as a date, which replaces the value under the same key; a value xDATE is
                // parsed from x.
                if (String.valueOf(entry.getValue()).endsWith("DATE")) {
                    String dealData = String.valueOf(entry.getValue());
                    dealData = dealData.substring(0 ,dealData.length()-4);
                    mapdata.put(entry.getKey(),HRDateTimeUtils.parseDate(dealData));
                }
            }
            result.add(mapdata);
        }
        return result;
    }

    /**
     * Order and duplicates are kept; the array and list variants both use this and differ only in
     * the final container.
     */
    private List<Integer> parseIntegerList(String paramdata) {
        List<Integer> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Integer.parseInt(data));
        }
        return result;
    }

    /**
     * Also used by getDataFromDb to read entity ids, so dynamicObject values must be
     * comma-separated whole numbers with no spaces.
     */
    private List<Long> parseLongList(String paramdata) {
        List<Long> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Long.parseLong(data));
        }
        return result;
    }

    private List<Boolean> parseBooleanList(String paramdata) {
        List<Boolean> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(Boolean.parseBoolean(data));
        }
        return result;
    }

    /**
     * Each piece is parsed on its own, so a date format containing a comma cannot be used here.
     */
    private List<Date> parseDateList(String paramdata) throws ParseException {
        List<Date> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(HRDateTimeUtils.parseDate(String.valueOf(data)));
        }
        return result;
    }

    private List<String> parseStringList(String paramdata) {
        List<String> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split(",");
        for (String data : datas) {
            result.add(data);
        }
        return result;
    }

    /**
     * Same splitting and DATE handling as parseMapSet, but the maps keep input order in a list and
     * equal maps are not merged.
     */
    private List<Map> parseMapList(String paramdata) throws ParseException {
        List<Map> result = new ArrayList<>(INIT_HASH_SIZE);
        String[] datas = paramdata.split("},");
        for (String data : datas) {
            data = data.trim();
            if (!data.endsWith("}")) {
                data = data + "}";
            }
            Map<String,Object> mapdata = (Map<String,Object>) JSON.parseObject(data, Map.class);
            // 以 DATE 结尾的值按日期解析
            for (Map.Entry<String, Object> entry : mapdata.entrySet()) {
                if (String.valueOf(entry.getValue()).endsWith("DATE")) {
                    String dealData = String.valueOf(entry.getValue());
                    dealData = dealData.substring(0 ,dealData.length()-4);
                    mapdata.put(entry.getKey(),HRDateTimeUtils.parseDate(dealData));
                }
            }
            result.add(mapdata);
        }
        return result;
    }


    /**
     * Loads rows of entity paramkey whose id is in the parsed list. Any failure, including a bad
     * id, comes back as KDBizException carrying the original message, which getParams catches and
     * reports as a row parse error.
     */
    private DynamicObject[] getDataFromDb(String paramkey, String paramdata) {
        try {
            List<Long> searchIds = this.parseLongList(paramdata);
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(paramkey);
            DynamicObject[] datas = baseServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id",
                    "in",
                    searchIds)});
            return datas;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * More than MAX_PARAM_SIZE arguments are refused with a notice and a null return, without
     * calling the service. Otherwise each case passes the list's first size elements in order, so
     * the argument array holds the list's contents; zero arguments are passed as null rather than
     * an empty array.
     */
    private Object invokeMethod(String cloudId, String appId, String serviceName, String methodName, List<Object> params) {
        if (params != null && params.size() > MAX_PARAM_SIZE) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("参数条目不能大于%s",
                            "TestToolsPlugin_0",
                            "hrmp-hbpm-formplugin",
                            new Object[0]),
                    MAX_PARAM_SIZE));
            return null;
        }
        Object result = null;
        if (params == null) {
            params = new ArrayList<>();
        }
        // size is between 0 and 10 here and each value has a case, so the trailing return is
        // reached only if MAX_PARAM_SIZE is raised above 10, giving null without a call.
        int size = params.size();
        /**
         *  目前命令参数最多十个
         */
        switch (size) {
            case 0:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,null);
            case 1:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0)
                });
            case 2:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1)
                });
            case 3:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2)
                });
            case 4:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2),params.get(3)
                });
            case 5:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2),params.get(3),params.get(4)
                });
            case 6:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2),params.get(3),params.get(4),
                        params.get(5)
                });
            case 7:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2),params.get(3),params.get(4),
                        params.get(5),params.get(6)
                });
            case 8:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2),params.get(3),params.get(4),
                        params.get(5),params.get(6),params.get(7)
                });
            case 9:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2),params.get(3),params.get(4),
                        params.get(5),params.get(6),params.get(7),params.get(8)
                });
            case 10:
                return HRMServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{
                        params.get(0),params.get(1),params.get(2),params.get(3),params.get(4),
                        params.get(5),params.get(6),params.get(7),params.get(8),params.get(9)
                });
        }
        return result;
    }

    /**
     * Appends the current header values, the live parameter entry collection and the current time
     * to this user's history and writes the whole list back; reading, appending and writing are
     * separate cache calls.
     */
    void saveToCache() {
        DynamicObject data = this.getModel().getDataEntity();
        String cloudid = data.getString(CLOUDID);
        String appId = data.getString(APPID);
        String serviceName = data.getString(SERVICENAME);
        String methodName = data.getString(METHODNAME);
        DynamicObjectCollection params = data.getDynamicObjectCollection(ENTRYENTITY);
        Map<String, Object> datas = new HashMap<>(INIT_HASH_SIZE);
        datas.put(CLOUDID,cloudid);
        datas.put(APPID,appId);
        datas.put(SERVICENAME,serviceName);
        datas.put(METHODNAME,methodName);
        datas.put(ENTRYENTITY,params);
        datas.put(SERVICEDATE,new Date());
        // Missing or empty cache text starts a new list.
        String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
        List<Map<String ,Object>> personalData = null;
        if (HRStringUtils.isNotEmpty(cacheStringData)) {
            personalData = (List<Map<String ,Object>>)SerializationUtils.deSerializeFromBase64(cacheStringData);
        }
        if (personalData == null) {
            personalData = new ArrayList<>();
        }
        personalData.add(datas);
        // Cap trace: 499 stored plus one makes 500, which meets MAX_LIST_SIZE, so the oldest is
        // removed and 499 remain.
        if (personalData.size() >= MAX_LIST_SIZE) {
            personalData.remove(0);
        }
        // Stored as a Base64 string, the form that getDataFromCache and the copy operation
        // deserialize.
        HRAppCache.get(APPID_HJM).put(getCacheKey(), SerializationUtils.serializeToBase64(personalData));
    }

    /**
     * Clears and refills the history grid, one row per cached entry, oldest first; with no cache
     * text the grid stays empty. The parameter column shows each stored entry row converted to a
     * map, each followed by a tab and a newline.
     */
    private void getDataFromCache() {
        this.getModel().deleteEntryData(LISTENTRYENTITY);
        String cacheStringData = HRAppCache.get(APPID_HJM).get(getCacheKey(), String.class);
        List<Map<String ,Object>> personalData = null;
        if (HRStringUtils.isNotEmpty(cacheStringData)) {
            personalData = (List<Map<String ,Object>>)SerializationUtils.deSerializeFromBase64(cacheStringData);
            this.getModel().batchCreateNewEntryRow(LISTENTRYENTITY, personalData.size());
            for (int i=0;i<personalData.size();i++) {
                Map<String, Object> datainfo = personalData.get(i);
                this.getModel().setValue(LISTCLOUDID, datainfo.get(CLOUDID),i);
                this.getModel().setValue(LISTAPPID, datainfo.get(APPID),i);
                this.getModel().setValue(LISTSERVICENAME, datainfo.get(SERVICENAME),i);
                this.getModel().setValue(LISTMETHODNAME, datainfo.get(METHODNAME),i);
                DynamicObjectCollection params = (DynamicObjectCollection) datainfo.get(ENTRYENTITY);
                StringBuilder  sb = new StringBuilder();
                for (DynamicObject entry : params) {
                    sb.append(convertDynamicObjectToMap(entry));
                    sb.append("\t\n");
                }
                // The StringBuilder itself is passed as the field value.
                this.getModel().setValue(LISTPARAMS ,sb, i);
                this.getModel().setValue(SERVICEDATE ,datainfo.get(SERVICEDATE), i);
            }
        }
    }

    /**
     * The key is the prefix plus the current user id, so user 100 reads and writes
     * TestToolsPlugin-CACHE-100.
     */
    private String getCacheKey() {
        return CACHE_KEY_PRE + RequestContext.get().getCurrUserId();
    }

    /**
     * Value filter for both call paths: a DynamicObjectCollection becomes a list of maps, lists,
     * object arrays and map values are converted recursively, a DynamicObject becomes a map, and
     * anything else is returned unchanged. Lists and arrays come back as new ArrayLists, but a Map
     * is updated in place, so printing changes the service's returned map. Primitive arrays such
     * as int[] are not Object[] and pass through as they are.
     */
    private Object dealDynaObjectData(Object datas) {
        if (datas == null) return null;
        // The collection check comes first so its elements are converted straight to maps.
        if (datas instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) datas;
            List<Map<String,Object>> returnInfo = new ArrayList<>(coll.size());
            for (DynamicObject oo : coll) {
                Map<String,Object> map = convertDynamicObjectToMap(oo);
                returnInfo.add(map);
            }
            return returnInfo;
        } else if (datas instanceof List) {
            List<Object> coll = (List<Object>)datas;
            List<Object> returnInfo = new ArrayList<>(coll.size());
            for (Object oo : coll) {
                returnInfo.add(dealDynaObjectData(oo));
            }
            return returnInfo;
        } else if (datas instanceof Object[]) {
            Object[] arrs = (Object[])datas;
            List<Object> returnInfo = new ArrayList<>(arrs.length);
            for (Object oo : arrs) {
                returnInfo.add(dealDynaObjectData(oo));
            }
            return returnInfo;
        } else if (datas instanceof DynamicObject) {
            return convertDynamicObjectToMap((DynamicObject) datas);
        } else if (datas instanceof Map) {
            Map<Object ,Object> mapdata = (Map<Object,Object>)datas;
            for (Map.Entry<Object,Object> entry : mapdata.entrySet()) {
                Object oo = dealDynaObjectData(entry.getValue());
                mapdata.put(entry.getKey(),oo);
            }
            return mapdata;

        } else {
            return datas;
        }
    }

    /**
     * 将动态实体转为Map类型
     * 如果实体中含有值为动态实体的字段，递归解析。可以将实体中字段和它支持的字段一并全部返回
     */
    public static Map convertDynamicObjectToMap(DynamicObject dy) throws KDBizException
    {
        // Reads each property of the object's type by name: DynamicObject values recurse into
        // maps, DynamicObjectCollection values become lists of maps, and all other values are
        // stored as they are. A null object or a type with no properties gives an empty map.
        Map<String, Object> map = new HashMap(16);
        if (dy == null) {
            return map;
        }
        DataEntityPropertyCollection dePros = dy.getDataEntityType().getProperties();
        if ((dePros == null) || (dePros.size() == 0)) {
            return map;
        }
        for (IDataEntityProperty pro : dePros) {
            String proName = pro.getName();
            Object value = dy.get(proName);
            if ((value instanceof DynamicObject)) {
                Map<String, Object> f7Map = convertDynamicObjectToMap((DynamicObject)value);
                map.put(proName, f7Map);
            } else if ((value instanceof DynamicObjectCollection)) {
                List<Map<String, Object>> entryList = new ArrayList();
                DynamicObjectCollection dyEntrys = (DynamicObjectCollection)value;
                for (DynamicObject dyEntry : dyEntrys)
                {
                    Map<String, Object> entryMap = convertDynamicObjectToMap(dyEntry);
                    entryList.add(entryMap);
                }
                map.put(proName, entryList);
            } else {
                map.put(proName, value);
            }
        }
        return map;
    }


}
