/*
 * Wraps the platform print services: it finds which print template applies to a business record,
 * reads the templates the current user may use for an entity, and prints records to a PDF whose
 * download link is returned. defaultPrintTemplate first asks matcherPrintTemp for a rule-based
 * match and falls back to getEntityPrintTemplate's list when nothing matches. The other template
 * lookups all build on that same list. All methods are static and keep no state between calls.
 */
package kd.sihc.soefam.business.application.external;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.matchtpl.MatcherResult;
import kd.bos.print.matchtpl.MatcherTpl;
import kd.bos.print.matchtpl.TplMatcherParam;
import kd.bos.print.matchtpl.TplMatcherUtil;
import kd.bos.print.matchtpl.ViewType;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 打印模板外部服务.
 */
public class PrintTemplateExternalService {

    private static final Log LOG = LogFactory.getLog(PrintTemplateExternalService.class);

    /**
     * 获取默认的打印模板.(没有匹配的模板时取列表中标记为默认的模板，没有则返回null)
     *
     * @param entityKey 实体
     * @param pkId pkId
     * @return 打印模板id/name
     */
    public static Map<String, Object> defaultPrintTemplate(String entityKey, Object pkId) {
        // The two branches return maps of different shape: a match yields a new map holding only
        // "metaId", while the fallback returns an entry of the template list as it is.
        MatcherResult result = matcherPrintTemp(entityKey, pkId);
        Map<Object, Set<MatcherTpl>> pkTplMap = result.getPkTplMap();
        // 没有匹配的打印模板
        if (pkTplMap == null || pkTplMap.isEmpty()) {
            List<Map<String, Object>> entityPrintTemplate = getEntityPrintTemplate(entityKey);
            // Returns null when the permitted template list is null or empty.
            if (!ObjectUtils.isNotEmpty(entityPrintTemplate)) {
                return null;
            }
            // The first entry whose "isDefault" is true wins; if no entry has it, the result is
            // null.
            Optional<Map<String, Object>> defaultTemplate = entityPrintTemplate.stream().filter(
                    template -> (Boolean)template.get("isDefault")).findFirst();
            if (defaultTemplate.isPresent()) {
                return defaultTemplate.get();
            }
            return null;
        }
        // The matcher's set for this pk is a LinkedHashSet, so "first" below means the first
        // template in the order the matcher added them.
        LinkedHashSet tempSet = (LinkedHashSet)pkTplMap.get(pkId);

        MatcherTpl tpl = (MatcherTpl)tempSet.stream().findFirst().get();
        Map<String, Object> tplMap = new HashMap<>(1);
        LOG.info("PrintTemplateExternalService.defaultPrintTemplate-tplId:{}", tpl.getTplId());
        tplMap.put("metaId", tpl.getTplId());

        return tplMap;
    }

    /**
     * Builds a match request for this one record only, in list view and scoped to the "soefam"
     * app, and lets TplMatcherUtil evaluate the print conditions. The result maps each pk to its
     * matched templates.
     */
    public static MatcherResult matcherPrintTemp(String entityKey, Object pkId) {
        // 指定匹配参数
        TplMatcherParam param = new TplMatcherParam();
        // 设置实体标识
        param.setEntityId(entityKey);
        // 设置匹配PK
        List<Object> pkIds = new ArrayList<>(1);
        pkIds.add(pkId);
        param.setPkIds(pkIds);
        // 设置表单视图
        param.setViewType(ViewType.LIST);
        // 设置当前应用
        param.setAppId("soefam");
        TplMatcherUtil matcherUtil = new TplMatcherUtil(param);
        return matcherUtil.buildMatcherResultByNewPrintCondition();
    }

    /**
     * 获取打印模板的数量.
     *
     * @param entityKey 实体
     * @return 数量
     */
    public static Integer getNumberOfTemplate(String entityKey) {
        List<Map<String, Object>> entityPrintTemplate = getEntityPrintTemplate(entityKey);
        // Counts the same list getEntityPrintTemplate returns, so it counts only templates that
        // list holds for the user.
        return entityPrintTemplate.size();
    }

    /**
     * 获取列表中第一个打印模板.
     *
     * @param entityKey 实体
     * @return 模板id/name
     */
    public static Map<String, Object> getFirstPrintTemplate(String entityKey) {
        List<Map<String, Object>> entityPrintTemplate = getEntityPrintTemplate(entityKey);
        if (!ObjectUtils.isNotEmpty(entityPrintTemplate)) {
            return null;
        }
        // ofNullable covers a list whose first element is null, which then also returns null.
        Optional<Map<String, Object>> firstTemplate = Optional.ofNullable(entityPrintTemplate.get(0));
        if (firstTemplate.isPresent()) {
            return firstTemplate.get();
        }
        return null;
    }

    /**
     * 获取实体打印模板.
     *
     * @param entityKey 实体
     * @return 模板id/name
     */
    public static List<Map<String, Object>> getEntityPrintTemplate(String entityKey) {
        // The list comes from the template service's per-user permitted list for the entity, so it
        // can differ between users for the same entity.
        return PrintTemplateServiceFactory.getService().getUserPermPrintTemplateList(entityKey);
    }

    /**
     * 通过模板id,业务数据id执行打印，返回下载链接.
     *
     * @param tplId 模版id
     * @param pkIds 业务id
     * @return 下载链接
     */
    public static String getDownloadUrl(String tplId, List<Object> pkIds) {
        // 1定义打印任务，执行打印，获取打印件id
        PrintTask printTask = new PrintTask();
        // 设置模板id
        printTask.setTplId(tplId);
        // 设置业务数据id
        printTask.setPkIds(pkIds);
        PrintWork printWork = new PrintWork();
        // 设置打印任务
        printWork.setTaskList(ImmutableList.of(printTask));
        // The print language follows the current request's language, and the output format is
        // fixed to PDF.
        printWork.setPrintLang(RequestContext.get().getLang().toString());
        printWork.setExpType("pdf");
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(printWork);
        // 2打印文件下载
        String downloadUrl =
                UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
        // Only the first attachment of the print result is linked; with task id 10 and attachment
        // id a1, the link ends in "/api/print/download.do?taskId=10&attachId=a1".
        downloadUrl = String.format(downloadUrl, prtAttach.getTaskId(),
                prtAttach.getAttachDetail().get(0).getAttachId());
        // 3返回下载链接
        return downloadUrl;
    }

}
