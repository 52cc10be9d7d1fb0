/*
 * Drives the /misc endpoints through MockMvc against the application's database, here H2, going by
 * the trigger class. Rows are seeded with JdbcTemplate, and results are checked by reading columns
 * back. Before each test only the user and password-history tables are emptied; every other table
 * keeps whatever earlier tests inserted.
 */
package com.melnelor.dasc.misc;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.h2.api.Trigger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.xml.sax.InputSource;

@SpringBootTest
@AutoConfigureMockMvc
class MiscControllerTest {

    // openssl 以README中的密钥加密 "secret1" 所得的AES密文
    static final String AES_SECRET1 = "NPIze8pHDnix70HtdAmAkj==";
    /**
     * The tests expect initUserPwd("secret1") to store "{MD5}" followed by this value, so it is
     * the hex that PwdUtil.md5 yields for that password.
     */
    static final String MD5_SECRET1 = "e5e86212b9af265ceaa0d65f329d0f32";

    /**
     * Static because H2 creates the trigger itself by class name, so the trigger cannot receive an
     * injected bean. It collects one "id:name:code" entry per updated rt row and is never cleared.
     */
    static final List<Object> rewrites = new ArrayList<>();

    public static class RewriteTrigger implements Trigger {
        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
            // Columns come by position in rt (id, name, code), taken from the row about to be
            // written, so matching the inserted values shows the rewrite wrote each row back
            // unchanged.
            rewrites.add(newRow[0] + ":" + newRow[1] + ":" + newRow[2]);
        }
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void clearUsers() {
        jdbc.execute("delete from user_entity");
        jdbc.execute("delete from pwd_history_entity");
    }

    /**
     * user_name is the upper-cased login name, which gives the "ANN(ann)" in the
     * checkUserPwdWithoutChange output; sign_pwd and reserved_str1 start out null.
     */
    void user(String guid, String loginName, String loginPwd, int status) {
        jdbc.update("insert into user_entity(guid, user_name, login_name, login_pwd, status) values (?, ?, ?, ?, ?)",
                guid, loginName.toUpperCase(), loginName, loginPwd, status);
    }

    String column(String column, String guid) {
        // The column name is concatenated into the SQL, so only fixed names from these tests go
        // in; a missing guid throws EmptyResultDataAccessException.
        return jdbc.queryForObject("select " + column + " from user_entity where guid = ?", String.class, guid);
    }

    @Test
    void getVersionReturnsPomVersion() throws Exception {
        // local-name() matches the elements without binding the POM namespace; the relative path
        // resolves against the working directory.
        String pomVersion = XPathFactory.newInstance().newXPath()
                .evaluate("/*[local-name()='project']/*[local-name()='version']", new InputSource("pom.xml"));
        mvc.perform(get("/misc/getVersion")).andExpect(content().string(pomVersion));
    }

    @Test
    void rewriteTableWritesEveryRowBack() throws Exception {
        jdbc.execute("create table rt(id int primary key, name varchar(9), code varchar(9))");
        jdbc.execute("insert into rt values (1, 'a', 'x'), (2, 'b', 'y')");
        // A before-update, per-row trigger fires once for each row the endpoint rewrites.
        jdbc.execute("create trigger rt_update before update on rt for each row call \"" + RewriteTrigger.class.getName() + "\"");
        mvc.perform(post("/misc/rewriteTable").param("table", "rt").param("identityColumn", "id").param("rewriteColumns", "name,code"))
                .andExpect(status().isOk());
        // The list order also requires rows 1 and 2 to be updated in that order.
        assertEquals(List.of("1:a:x", "2:b:y"), rewrites);
        // The failure must escape perform rather than become a 400, so it is not an
        // IllegalArgumentException.
        assertThrows(Exception.class, () -> mvc.perform(post("/misc/rewriteTable")
                .param("table", "no_table").param("identityColumn", "id").param("rewriteColumns", "name")));
    }

    @Test
    void inspectErrorDataListsBrokenRows() throws Exception {
        user("u1", "ann", "x", 1);
        // Broken rows expected: o1 is its own parent, ou2 has a null user, ou3 and rm3 reference
        // guids that match no row, and a2 points at no function. rm2, whose member is a role,
        // counts as valid.
        jdbc.execute("insert into org_entity values ('o1', 'o1'), ('o2', 'o1')");
        jdbc.execute("insert into role_entity values ('r1', null)");
        jdbc.execute("insert into function_entity values ('f1', null)");
        jdbc.execute("insert into org_user_entity(guid, user_guid, org_guid) values ('ou1', 'u1', 'o2'), ('ou2', null, 'o2'), ('ou3', 'nobody', 'o2')");
        jdbc.execute("insert into role_member_entity(guid, role_guid, member_guid) values ('rm1', 'r1', 'u1'), ('rm2', 'r1', 'r1'), ('rm3', 'r1', 'ghost')");
        jdbc.execute("insert into ace_entity(guid, subject_guid, resource_guid) values ('a1', 'r1', 'f1'), ('a2', 'u1', 'nofunc')");
        mvc.perform(get("/misc/inspectErrorData"))
                .andExpect(jsonPath("$[*].实体标识", containsInAnyOrder("o1", "ou2", "ou3", "rm3", "a2")));
    }

    @Test
    void initUserPwdResetsNormalUsersOnly() throws Exception {
        user("u1", "ann", "old", 1);
        user("u2", "bob", "old", 2);
        // A whitespace-only password is refused with 400, and u1 keeps its old value.
        mvc.perform(post("/misc/initUserPwd").param("pwd", " ")).andExpect(status().isBadRequest());
        assertEquals("old", column("login_pwd", "u1"));

        mvc.perform(post("/misc/initUserPwd").param("pwd", "secret1")).andExpect(status().isOk());
        // Same stored forms as AccountSvcImpl.changePwd writes: prefixed hex for the login and
        // sign passwords, bare hex in reserved_str1. u2 has status 2 and stays untouched.
        assertEquals("{MD5}" + MD5_SECRET1, column("login_pwd", "u1"));
        assertEquals("{MD5}" + MD5_SECRET1, column("sign_pwd", "u1"));
        assertEquals(MD5_SECRET1, column("reserved_str1", "u1"));
        assertEquals("old", column("login_pwd", "u2"));
    }

    @Test
    void batchConvertAESPwdConvertsUsersAndHistory() throws Exception {
        // u1 holds an untagged AES password, u2 is already MD5, and u3's value cannot be
        // decrypted.
        user("u1", "ann", AES_SECRET1, 1);
        user("u2", "bob", "{MD5}" + MD5_SECRET1, 1);
        user("u3", "cy", "garbage", 1);
        jdbc.update("insert into pwd_history_entity(guid, pwd) values ('h1', ?)", AES_SECRET1);
        // The test pins the first two entries as "2" and "1"; the third names the failing user by
        // login name.
        mvc.perform(post("/misc/batchConvertAESPwd"))
                .andExpect(jsonPath("$[0]").value("2"))
                .andExpect(jsonPath("$[1]").value("1"))
                .andExpect(jsonPath("$[2]", containsString("(cy)")));
        assertEquals("{MD5}" + MD5_SECRET1, column("login_pwd", "u1"));
        assertEquals(MD5_SECRET1, column("reserved_str1", "u1"));
        // A value that fails to decrypt is left as it was.
        assertEquals("garbage", column("login_pwd", "u3"));
        // History rows are converted too, to the prefixed form only, since that table has no
        // reserved column.
        assertEquals("{MD5}" + MD5_SECRET1, jdbc.queryForObject("select pwd from pwd_history_entity", String.class));
    }

    @Test
    void checkUserPwdWithoutChangeNamesUsersNotInCurrentForm() throws Exception {
        user("u1", "ann", AES_SECRET1, 1);
        user("u2", "bob", "{MD5}" + MD5_SECRET1, 1);
        // Only the untagged password is reported, as userName(loginName).
        mvc.perform(get("/misc/checkUserPwdWithoutChange")).andExpect(content().string("用户：ANN(ann),密码异常请管理管注意<br>"));
        // Any {MD5} prefix counts as the current form, whatever follows it, so afterwards nothing
        // is reported.
        jdbc.execute("update user_entity set login_pwd = '{MD5}x'");
        mvc.perform(get("/misc/checkUserPwdWithoutChange")).andExpect(content().string(""));
    }
}
