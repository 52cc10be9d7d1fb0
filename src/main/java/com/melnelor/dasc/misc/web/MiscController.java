/*
 * REST endpoints under /misc, each passing its request parameters straight to MiscSvc and
 * returning that service's result as the response body. An IllegalArgumentException thrown by any
 * endpoint here becomes a 400 response whose body is the exception message. Other exceptions are
 * not caught here, so they escape the handler.
 */
package com.melnelor.dasc.misc.web;

import com.melnelor.dasc.misc.api.MiscSvc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/misc")
public class MiscController {

    @Autowired
    MiscSvc miscSvc;

    @GetMapping("/getVersion")
    public String getVersion() {
        return miscSvc.getVersion();
    }

    /**
     * rewriteColumns is a comma-separated list, e.g. "name,code"; the table and column names are
     * passed on exactly as given.
     */
    @PostMapping("/rewriteTable")
    public void rewriteTable(@RequestParam String table, @RequestParam String identityColumn, @RequestParam String rewriteColumns) {
        miscSvc.rewriteTable(table, identityColumn, rewriteColumns);
    }

    @GetMapping("/inspectErrorData")
    public Object inspectErrorData() {
        return miscSvc.inspectErrorData();
    }

    /**
     * The tests show a blank pwd answered with 400 and only status-1 users reset.
     */
    @PostMapping("/initUserPwd")
    public void initUserPwd(@RequestParam String pwd) {
        miscSvc.initUserPwd(pwd);
    }

    @PostMapping("/batchConvertAESPwd")
    public String[] batchConvertAESPwd() {
        // The String array is written out as a JSON array.
        return miscSvc.batchConvertAESPwd();
    }

    @GetMapping("/checkUserPwdWithoutChange")
    public String checkUserPwdWithoutChange() {
        // The tests show HTML text, one "<br>"-terminated line per user whose login password lacks
        // the {MD5} prefix, or an empty string when none do.
        return miscSvc.checkUserPwdWithoutChange();
    }

    /**
     * 被拒绝的密码(为空或与确认密码不一致)
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public String refused(IllegalArgumentException e) {
        // A controller-local handler, so it covers only this controller's endpoints.
        return e.getMessage();
    }
}
