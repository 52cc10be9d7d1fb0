/*
 * Implements maintenance operations over the account and authorization tables. rewriteTable reads
 * rows with native SQL and writes each row back with the same values inside one transaction.
 * inspectErrorData builds a JSON array of problem records: tree rows whose guid equals parentGuid,
 * relation rows with a null key, and relation rows whose keys match no row in any allowed target
 * entity, the last through the two validateRelationExist overloads. The password methods walk
 * every user, and for conversion every password history row, either re-encrypting AES ciphertext
 * with the current strategy or reporting users whose stored password lacks the MD5 marker.
 */
package com.melnelor.dasc.misc.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.bdf.base.common.helper.EncryptHelper;
import com.melnelor.bdf.springboot.dao.springdata.GenericDao;
import com.melnelor.bdf.util.base.BeanUtil;
import com.melnelor.dasc.account.api.AccountSvc;
import com.melnelor.dasc.account.api.PwdHistoryDmn;
import com.melnelor.dasc.account.api.SyncUserSvc;
import com.melnelor.dasc.account.api.UserDmn;
import com.melnelor.dasc.account.impl.jpa.OrgEntity;
import com.melnelor.dasc.account.impl.jpa.OrgUserEntity;
import com.melnelor.dasc.account.impl.jpa.PwdHistoryEntity;
import com.melnelor.dasc.account.impl.jpa.RealmEntity;
import com.melnelor.dasc.account.impl.jpa.RealmManagerEntity;
import com.melnelor.dasc.account.impl.jpa.RealmOrgEntity;
import com.melnelor.dasc.account.impl.jpa.RoleEntity;
import com.melnelor.dasc.account.impl.jpa.RoleMemberEntity;
import com.melnelor.dasc.account.impl.jpa.UserEntity;
import com.melnelor.dasc.authorization.impl.jpa.AceEntity;
import com.melnelor.dasc.authorization.impl.jpa.AppEntity;
import com.melnelor.dasc.authorization.impl.jpa.AppManagerEntity;
import com.melnelor.dasc.authorization.impl.jpa.FunctionEntity;
import com.melnelor.dasc.extended.api.ExtendedInfoDmn;
import com.melnelor.dasc.misc.api.MiscSvc;
import com.melnelor.dasc.util.PwdUtil;
import com.melnelor.dcc.security.api.account.PwdChangeDTO;
import com.melnelor.dcc.security.api.account.User;
import com.melnelor.dcc.security.api.account.UserDTO;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class MiscSvcImpl implements MiscSvc {


    @Autowired
    ApplicationContext applicationContext;

    Logger logger = LoggerFactory.getLogger(getClass());
    @Resource
    GenericDao genericDao;
    @Resource
    UserDmn userDmn;
    @Autowired
    AccountSvc accountSvc;
    @Autowired
    PwdHistoryDmn pwdHistoryDmn;
    @Autowired
    SyncUserSvc syncUserSvc;
    @Autowired
    ExtendedInfoDmn extendedInfoDmn;

    @Autowired
    PwdUtil pwdUtil;



    private static final int COUNT = 0;

    /**
     * checkUserPwdWithoutChange looks for this marker inside each stored login password and
     * reports any password that lacks it.
     */
    private static final String USER_MD5_PREFIX = "{MD5}";

    @Autowired
    EntityManager entityManager;

    /**
     * Injected from the dasc.version property; the placeholder gives no default value.
     */
    @Value("${dasc.version}")
    private String version;

    @Override
    public String getVersion() {
        return version;
    }

    /**
     * 原样重写某张表
     */
    @Override
    @Transactional
    public void rewriteTable(String table, String identityColumn, String rewriteColumns) {
        // Split only to count the rewritten columns. For example, "name,code" gives 2, so each
        // selected row holds two rewritten values followed by the identity value at index 2.
        String[] columnNames = rewriteColumns.split(",");
        // Rewritten columns come first and the identity column last, and the parameter binding
        // below relies on that order. All rows are loaded at once before any update runs.
        List<?> rows = entityManager.createNativeQuery(String.format("select %s, %s from %s", rewriteColumns, identityColumn, table)).getResultList();
        for(Object row : rows) {
            // Each row arrives as an Object[] because the select always lists the identity column
            // plus at least one other column.
            Object[] columns = (Object[])row;
            // For rewriteColumns "name,code", identity "id" and table "t", this builds "update t
            // set name = ? ,code = ?  where id = ?", which has one positional parameter per
            // rewritten column plus one for the identity.
            Query updateQuery = entityManager.createNativeQuery(String.format("update %s set %s where %s = ?", table, rewriteColumns.replaceAll(",", " = ? ,") + " = ? ", identityColumn));
            // i is declared outside the loop so that, once the loop ends, it equals the column
            // count, which is the index of the identity value in the row.
            int i = 0;
            for(; i < columnNames.length; i ++) {
                // JPA positional parameters start at 1, hence i + 1.
                updateQuery.setParameter(i + 1, columns[i]);
            }
            // 最后一个参数为标识列
            updateQuery.setParameter(i + 1, columns[i]);
            // Every update runs inside the method's transaction, so the row updates are committed
            // together when the method returns.
            updateQuery.executeUpdate();
        }
    }

    /**
     * 检查一下数据错误，梳理:
     * 1. 组织树 guid == parentGuid
     * 2. 角色树
     * 3. 功能树
     * 4.  关联关系表中数据
     */
    @Override
    public Object inspectErrorData() {

        // Collects one JSON object per problem, each with the same three keys: error type, entity
        // class simple name and entity guid.
        JSONArray jsonArray = new JSONArray();
        // process a 检查树结构中有没有父子关系数据一致
        Class[] treeClazzes = {OrgEntity.class, RoleEntity.class, FunctionEntity.class};
        for (Class treeClass : treeClazzes) {
            String className = treeClass.getSimpleName();
            // The JPQL uses the simple class name as the entity name, which matches the JPA
            // default entity name.
            String jpql = String.format("select guid from %s where guid = parentGuid", className);
            // Returns the guids of nodes that are their own parent.
            List<String> errorTreeData = genericDao.query(String.class, jpql);
            if (CollectionUtils.isNotEmpty(errorTreeData)) {
                for (Object errorDataGuid : errorTreeData) {
                    JSONObject jsonObject = new JSONObject();
                    jsonArray.add(jsonObject);
                    jsonObject.put("数据错误类型", "树形数据的parentGuid=guid");
                    jsonObject.put("实体类", treeClass.getSimpleName());
                    jsonObject.put("实体标识", errorDataGuid);
                }
            }
        }
        // Process B 检查关联关系中的数据合规性
        {
            // Each row lists the relation entity, its first key attribute, the class or classes
            // that key must point to, its second key attribute, and that key's target class or
            // classes. A Class[] means a match in any listed entity is enough; for example, a role
            // member may be either a role or a user.
            Object[][] relations = {
                    {OrgUserEntity.class, "userGuid", UserEntity.class, "orgGuid", OrgEntity.class},
                    {RoleMemberEntity.class, "roleGuid", RoleEntity.class, "memberGuid", new Class[]{RoleEntity.class, UserEntity.class}},
                    {RealmManagerEntity.class, "userGuid", UserEntity.class, "realmGuid", RealmEntity.class},
                    {AppManagerEntity.class, "userGuid", UserEntity.class, "appGuid", AppEntity.class},
                    {AceEntity.class, "subjectGuid", new Class[]{UserEntity.class, RoleEntity.class}, "resourceGuid", FunctionEntity.class},
                    {RealmOrgEntity.class, "realmGuid", RealmEntity.class, "orgGuid", OrgEntity.class}
            };
            for (Object[] relationMetas : relations) {
                Class relationClass = (Class) relationMetas[0];
                // 外键不为空
                {
                    String relationClassName = relationClass.getSimpleName();
                    // Flags rows where either key is null. The existence check below excludes
                    // these rows with its not-null condition, so each problem is reported only
                    // once.
                    String jpql = String.format("select guid from %s where %s is null or %s is null", relationClassName, relationMetas[1], relationMetas[3]);
                    List<String> errorRelationDatas = genericDao.query(String.class, jpql);
                    if (null != errorRelationDatas && CollectionUtils.isNotEmpty(errorRelationDatas)) {
                        for (Object errorRelationGuid : errorRelationDatas) {
                            JSONObject jsonObject = new JSONObject();
                            jsonArray.add(jsonObject);
                            jsonObject.put("数据错误类型", "关联关系表中关联数据为空");
                            jsonObject.put("实体类", relationClassName);
                            jsonObject.put("实体标识", errorRelationGuid);
                        }
                    }
                }
                // 外键对应存在
                {
                    // Loads whole relation entities rather than just guids, because the key values
                    // are read from them by reflection.
                    String jpql = String.format("from %s where %s is not null and %s is not null", relationClass.getSimpleName(),
                            relationMetas[1], relationMetas[3]);
                    List<Object> otherRelationData = genericDao.query(relationClass, jpql);
                    if (null != otherRelationData && CollectionUtils.isNotEmpty(otherRelationData)) {
                        for (Object relationRecord : otherRelationData) {
                            // Each record is checked once per key, so a single record can add up
                            // to two entries.
                            String attributeName = (String) relationMetas[1];
                            Object clazzes = relationMetas[2];
                            validateRelationExist(jsonArray, relationClass, relationRecord, attributeName, clazzes);
                            attributeName = (String) relationMetas[3];
                            clazzes = relationMetas[4];
                            validateRelationExist(jsonArray, relationClass, relationRecord, attributeName, clazzes);
                        }
                    }
                }
            }
        }
        // Returns an empty array when no problem is found.
        return jsonArray;
    }

    /**
     * 重置所有正常用户密码
     */
    @Override
    public void initUserPwd(String pwd) {
        // Only the users returned by findNormal are reset.
        List<User> users = userDmn.findNormal();
        if (CollectionUtils.isNotEmpty(users)) {
            // One DTO is reused for every user, and only userGuid changes per iteration. The same
            // value is used for the login and sign passwords and for both confirmations.
            PwdChangeDTO pwdChangeDTO = new PwdChangeDTO();
            pwdChangeDTO.setNewLoginPwd(pwd);
            pwdChangeDTO.setConfirmLoginPwd(pwd);
            pwdChangeDTO.setNewSignPwd(pwd);
            pwdChangeDTO.setConfirmSignPwd(pwd);
            for (User user : users) {
                pwdChangeDTO.setUserGuid(user.getGuid());
                // There is no catch here, so an exception from changePwd ends the loop and
                // propagates to the caller after the earlier users have already been processed.
                accountSvc.changePwd(pwdChangeDTO, true);
            }
        }

    }

    /**
     * 批量处理用户密码(AES转密文md5和密文)
     * 注意：仅适合从以AES密文存储数据向当前密码策略对应密文存储数据的用户密码的批量转换
     */
    @Override
    public String[] batchConvertAESPwd() {
        // Result slots: [0] is the number of users whose login password was detected as AES, [1]
        // is the number of failures across users and history rows, and [2] is an HTML fragment
        // with one <br>-terminated message per failure.
        String[] result = new String[3];
        StringBuffer buffer=new StringBuffer();
        int errorCount=0;
        int changeCount=0;
        // Users of every status are processed here, unlike in initUserPwd.
        List<UserDTO> allUsers = BeanHelper.copyProperties(userDmn.findAll(), UserDTO.class);
        if (CollectionUtils.isNotEmpty(allUsers)) {
            for (UserDTO u : allUsers) {
                //判断是AES的时进行密码字段转换
                if("AES".equals(pwdUtil.getPwdAlgorithm(u.getLoginPwd()))){
                             // Incremented before the conversion is attempted, so a user whose
                             // conversion fails is counted both here and in errorCount.
                             changeCount++;
                       try { //转换异常出错该用户密文密码不进行修改
                           //将原AES密码通道解密
                           String plainPwd = EncryptHelper.decrypt(u.getLoginPwd());
                           //密码加密
                           u.setLoginPwd(pwdUtil.encryptByStrategy(plainPwd));
                           //md5密码处理
                           u.setReservedStr1(pwdUtil.md5(plainPwd));
                           //更新用户密码字段
                           userDmn.modify(u);
                       } catch (Exception e) {
                                 // The user is left as stored, and processing continues with the
                                 // next user.
                                 logger.error("用户:"+u.getUserName()+"("+u.getLoginName()+")的密码转换异常，请检查改密码是否未AES加密的密文", e);
                                 errorCount++;
                                 // Inserting at buffer.length() appends the message at the end.
                                 buffer.insert(buffer.length(),"用户:"+u.getUserName()+"("+u.getLoginName()+")的密码转换异常请管理员查看；<br>");
                       }
                }
            }
        }
        //同时处理历史密码表中数据
        List<PwdHistoryEntity> phes = pwdHistoryDmn.findAll();
        // History rows are converted whether or not any user was. Unlike users, they get only the
        // strategy ciphertext with no MD5 value, and they are not added to changeCount.
        if(CollectionUtils.isNotEmpty(phes)){
            for(PwdHistoryEntity phd:phes){
                if("AES".equals(pwdUtil.getPwdAlgorithm(phd.getPwd()))){
                    try{
                        //将原AES密码通道解密
                        String plainPwd = EncryptHelper.decrypt(phd.getPwd());
                        //密码重新加密
                        phd.setPwd(pwdUtil.encryptByStrategy(plainPwd));
                        // Each row is saved on its own, so one failing row does not stop the
                        // others.
                        pwdHistoryDmn.save(phd);
                    }catch (Exception e){
                        logger.error("历史密码Guid="+phd.getGuid()+"转换异常", e);
                        errorCount++;
                        buffer.insert(buffer.length(),"历史密码Guid="+phd.getGuid()+"转换异常请管理员查看；<br>");
                    }

                }
            }
        }
        // For example, 5 AES users with 1 failing, plus 2 failing history rows, gives "5", "3" and
        // three messages.
        result[0]= String.valueOf(changeCount);
        result[1]=String.valueOf(errorCount);
        result[2]=buffer.toString();
        return result;
    }

    /**
     * 批量用户密码状态检查(密文密码是否已是当前密码通道对应的密文)
     */
    @Override
    public String checkUserPwdWithoutChange() {
        StringBuffer buffer=new StringBuffer();
        List<UserDTO> allUsers = BeanHelper.copyProperties(userDmn.findAll(), UserDTO.class);
        if (CollectionUtils.isNotEmpty(allUsers)) {
            // Iterates from last to first, so messages appear in the reverse of findAll order;
            // users A, B and C with bad passwords are reported as C, B, A.
            for (int i = allUsers.size() - 1; i > -1; i--) {
                UserDTO userDTO = allUsers.get(i);
                //判断存在非期望密码通道的密码则记录
                if(!userDTO.getLoginPwd().contains(USER_MD5_PREFIX)){
                    buffer.append("用户："+userDTO.getUserName()+"("+userDTO.getLoginName()+"),密码异常请管理管注意<br>");
                }
            }
        }
        // Returns an empty string when there are no users or when every user has the marker.
        return buffer==null?null:buffer.toString();
    }



    /**
     * Checks a tree code against its parent's code. A root has no parent and a 3-character code; a
     * child code is the parent code plus 3 characters, for example parent "001" and child
     * "001002". Returns null when the code is valid, otherwise an error entry in the same shape as
     * inspectErrorData's entries.
     */
    @Deprecated
    JSONObject validateTreeCode(String guid, String entityClassName, String treeCode, String parentTreeCode) {
        // 一级节点
        if (StringUtils.isBlank(parentTreeCode) && treeCode.length() == 3) {
            return null;
        }
        // 不是一级， 所在TreeCode比其父TreeCode长3位，且含开头
        if (StringUtils.isNotBlank(parentTreeCode) && StringUtils.isNotBlank(treeCode)
                && (treeCode.length() - 3 == parentTreeCode.length()) && treeCode.startsWith(parentTreeCode)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("数据错误类型", "TreeCode指向错误,所指的Parent不正确");
        jsonObject.put("实体类", entityClassName);
        jsonObject.put("实体标识", guid);
        return jsonObject;
    }


    /**
     * Dispatches on the type of the meta cell: a single Class or a Class[] goes to the varargs
     * overload, and null or any other type adds nothing.
     */
    void validateRelationExist(JSONArray jsonArray, Class relationClass, Object relationRecord, String attributeName, Object clazzes) {
        JSONObject errorDesc = null;
        if (null != clazzes) {
            if (clazzes instanceof Class) {
                errorDesc = validateRelationExist(relationClass, relationRecord, attributeName, (Class) clazzes);
            }
            if (clazzes instanceof Class[]) {
                errorDesc = validateRelationExist(relationClass, relationRecord, attributeName, (Class[]) clazzes);
            }
        }

        if (null != errorDesc) {
            jsonArray.add(errorDesc);
        }
    }


    /**
     * Reads the key value from the record by reflection, then counts rows with that guid in each
     * candidate entity in order, stopping at the first entity that has one. Returns null on a
     * match; otherwise it returns an error entry naming every entity tried.
     */
    JSONObject validateRelationExist(Class associationClass, Object relationRecord,
                                            String relationField, Class... entityClasses) {

        try {
            if (null != entityClasses) {
                if (entityClasses.length > 0) {
                    Field field = BeanUtil.getField(associationClass, relationField);
                    // setAccessible allows private entity fields to be read directly.
                    field.setAccessible(true);
                    // The value is cast to String, so every key attribute listed in the relation
                    // table must be String-typed.
                    String guidEntity = (String) field.get(relationRecord);
                    long entityCount = 0;
                    List<String> entityClassNames = new ArrayList<>();
                    for (Class entityClass : entityClasses) {
                        String className = entityClass.getSimpleName();
                        entityClassNames.add(className);
                        // ?1 is a JPQL positional parameter, filled with guidEntity through
                        // genericDao.count.
                        String jpql = String.format("from %s where guid = ?1", className);
                        long count = genericDao.count(jpql, guidEntity);
                        if (count > 0) {
                            entityCount = count;
                            break;
                        }
                    }
                    // If no entity matched, entityClassNames holds every class tried, because the
                    // loop breaks only on a match.
                    if (entityCount == 0) {
                        JSONObject jsonObject = new JSONObject();
                        // The relation record's own guid identifies the bad row in the report.
                        Field guidField = BeanUtil.getField(associationClass, "guid");
                        String guid = (String) guidField.get(relationRecord);
                        jsonObject.put("数据错误类型", String.format("关系表%s对应的实体表[%s]中没有数据", associationClass.getSimpleName(),
                                JSON.toJSONString(entityClassNames)));
                        jsonObject.put("实体类", associationClass.getSimpleName());
                        jsonObject.put("实体标识", guid);
                        return jsonObject;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Only IllegalAccessException is caught. The record is logged and skipped, and null is
            // returned, so no error entry is added.
            logger.error("检查关联关系数据出现错误,访问的实体[{}]中属性[{}]出现错误,数据为[{}],所以将会跳过对它的数据检查",
                    associationClass.getSimpleName(), relationField, JSON.toJSONString(relationRecord));
        }

        return null;
    }

}
