/*
 * Keeps the filing-person records (soefam_filingperbase) in line with the people matched by scope
 * rules. toInvalidateFilPer handles rule-entered records whose person is no longer matched:
 * pending records (listtype "1") are deleted and records with listtype "0" move to listtype "2".
 * toAddFilPer creates records, through setFilPerInfoDynObj, for matched persons who have no record
 * with an effstatus other than "0". It then re-sorts the existing rule records by comparing their
 * stored primary manage org with the current one. Every builder gives the manage-org collection
 * the same layout: the on-business manage org first when one exists, then the primary one.
 */
package kd.sihc.soefam.business.application.service.filingsperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class FilPerScopeApplicationService {

	private static final Log LOG = LogFactory.getLog(FilPerScopeApplicationService.class);
	private static final HRBaseServiceHelper DEPEMPSERVICEHELPER = new HRBaseServiceHelper("hrpi_depemp");
	private static final HRBaseServiceHelper FILINGPERBASESERVICEHELPER = new HRBaseServiceHelper("soefam_filingperbase");
	/**
	 * Obtained once when the class loads and shared by every call.
	 */
	private static final ManageOrgRangeQueryService MANAGE_ORG_RANGE_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);

	/**
	 * Loads the listed hrpi_depemp fields and passes the given filters through unchanged.
	 */
	public static DynamicObject[] getEmpMatchDep(QFilter[] qFilter) {
		return DEPEMPSERVICEHELPER.query("id,person,employee,isprimary,adminorg,postype,stdposition",qFilter);
	}

	/**
	 * Only touches records that have an effstatus other than "0", entrymethod "0" (rule entry),
	 * and a primary manage org within the given ranges. When hasDefinitePersons is true, the scope
	 * is further limited to allPersonIdList.
	 */
	public static void toInvalidateFilPer(List<Long> matchedPersonIdList, List<Long> allPersonIdList, DynamicObject[] manOrgRangeList, boolean hasDefinitePersons) {
		QFilter filter = new QFilter("employee.globalperson.id", "not in", matchedPersonIdList);
		if (hasDefinitePersons) {
			filter.and(new QFilter("employee.globalperson.id", "in", allPersonIdList));
		}
		filter.and(new QFilter("effstatus", "!=", "0"));
		filter.and(new QFilter("entrymethod", "=", "0"));
		List<Long> manageOrgIds = Arrays.stream(manOrgRangeList).map(manOrgRange -> {
			return manOrgRange.getLong("manageorg.id");
		}).collect(Collectors.toList());
		filter.and(new QFilter("primanageorg","in", manageOrgIds));
		DynamicObject[] toHandleFilPers = FILINGPERBASESERVICEHELPER.loadDynamicObjectArray(filter.toArray());
		// Records in the pending list (listtype "1") are deleted outright. Records with listtype
		// "0" are kept and moved to "2", and records already at "2" are loaded but left as they
		// are.
		Object[] toDeleteFilPers = Arrays.stream(toHandleFilPers).filter(toDeleteFilPer -> "1".equals(toDeleteFilPer.getString("listtype"))).map(toDeleteFilPer -> toDeleteFilPer.getLong("id")).toArray();
		FILINGPERBASESERVICEHELPER.delete(toDeleteFilPers);
		List<DynamicObject> toInvalidateFilPers = Arrays.stream(toHandleFilPers).filter(toInvalidateFilPer -> "0".equals(toInvalidateFilPer.getString("listtype"))).collect(Collectors.toList());
		for (DynamicObject toInvalidateFilPer : toInvalidateFilPers) {
			toInvalidateFilPer.set("listtype", "2");
		}
		FILINGPERBASESERVICEHELPER.update(toInvalidateFilPers.toArray(new DynamicObject[0]));
	}

	/**
	 * Returns before any query when the list is empty. matchedPersonIdList is changed in place,
	 * and new records are only collected and saved here.
	 */
	public static void toAddFilPer(List<Long> matchedPersonIdList, Map<Long, Long> matchedEmployeeMap, Map<Long, DynamicObject> matchEmpPosOrgRelMap, Map<Long, Long> personRecPersonTypeMap,  Map<Long, DynamicObject> personManageOrgMap, List<Map<String, Long>> resultList) {
		if (matchedPersonIdList.size() == 0) {
			return;
		}
		QFilter filter = new QFilter("globalperson.id","in", matchedPersonIdList);
		DynamicObject[] existFilPers = FILINGPERBASESERVICEHELPER.loadDynamicObjectArray(filter.toArray());
		List<Long> effectPersonIds = Arrays.stream(existFilPers).filter(existFilPer -> !("0".equals(existFilPer.getString("effstatus")))).map(effectFilPer -> effectFilPer.getLong("globalperson.id")).collect(Collectors.toList());
		// Persons who already have a record with an effstatus other than "0" get no new record.
		// For example, with ids [1, 2, 3] where person 2 has a record with effstatus "1", new
		// records are built for 1 and 3 only.
		matchedPersonIdList.removeAll(effectPersonIds);
		List<DynamicObject> filingPers = new ArrayList<>(10);

		//获取干部任命数据
		List<DynamicObject> cadreInfoList = Arrays.stream(CadreInfoConsumerHelper.getCadreByGlobalPersonIds(matchedPersonIdList)).filter(dy -> {
			return "1".equals(dy.getString("businessstatus"));
		}).collect(Collectors.toList());
		Map<Long, Long> cadreMap = new HashMap<>(cadreInfoList.size());
		for (DynamicObject cadreInfo : cadreInfoList) {
			cadreMap.put(cadreInfo.getLong("employee.globalperson.id"), cadreInfo.getLong("id"));
		}
		LOG.info("FilPerScopeApplicationService.toAddFilPer cadreMap : {}", cadreMap);
		// Only the first on-business manage org is used. When there is none, 0 is passed and only
		// the primary org goes into the collection.
		DynamicObject[] onBusManageOrg = MANAGE_ORG_RANGE_QUERY_SERVICE.getOnBusManageOrgInfo("0", null);
		for (Long globalPersonId : matchedPersonIdList) {
			// personManageOrgMap is expected to hold every remaining person id. entryMethod "0"
			// marks the new records as rule entries.
			setFilPerInfoDynObj(matchedEmployeeMap, matchEmpPosOrgRelMap, resultList, personRecPersonTypeMap.get(globalPersonId), "0", filingPers, globalPersonId,cadreMap, (onBusManageOrg.length > 0) ? onBusManageOrg[0].getLong("manageorg.id") : 0L, personManageOrgMap.get(globalPersonId).getLong("id"));
		}
		FILINGPERBASESERVICEHELPER.save(filingPers.toArray(new DynamicObject[0]));
		// existFilPers still holds the records of persons dropped at the removeAll step. Every
		// rule-entered record among them is revisited here, whatever its status.
		List<DynamicObject> ruleFilPers = Arrays.stream(existFilPers).filter(existFilPer -> "0".equals(existFilPer.getString("entrymethod"))).collect(Collectors.toList());
		//更新规则录入人员的管理范围和名单类型
		for (DynamicObject ruleFilPer : ruleFilPers) {
			long oldPriManageOrgId = ruleFilPer.getLong("primanageorg.id");
			if (oldPriManageOrgId == 0) {
				//旧主管理范围为0表示没参与赋值
				manageOrgAssignment(personRecPersonTypeMap, personManageOrgMap, onBusManageOrg, ruleFilPer);
			} else  {
				if (!ruleFilPer.getString("effstatus").equals("0")) {
					//有效状态不为“0”时才做处理
					long newPriManageOrgId = personManageOrgMap.get(ruleFilPer.getLong("employee.globalperson.id")).getLong("id");
					String listType = ruleFilPer.getString("listtype");
					if ("0".equals(listType)) {
						if (oldPriManageOrgId != newPriManageOrgId) {
							//无需处理名单中主管理范围变化的人，名单类型改为2
							ruleFilPer.set("listtype", "2");
						}
					} else if ("1".equals(listType)) {
						if (oldPriManageOrgId != newPriManageOrgId) {
							//待处理名单中的人调整主从范围
							manageOrgAssignment(personRecPersonTypeMap, personManageOrgMap, onBusManageOrg, ruleFilPer);
						}
					} else if ("2".equals(listType)) {
						if (oldPriManageOrgId == newPriManageOrgId) {
							//主管理范围复原的人回到无需处理名单
							ruleFilPer.set("listtype", "0");
						}
					}
				}
			}
		}
		// All rule records are written back, including those this loop did not change.
		FILINGPERBASESERVICEHELPER.update(ruleFilPers.toArray(new DynamicObject[0]));
	}

	/**
	 * Clears the record's manage-org collection and rebuilds it. With on-business org X and
	 * primary org Y, it becomes [X, Y]; with no on-business org, it becomes [Y]. primanageorg and
	 * recpersontype are then overwritten from the maps, keyed by the record's global person.
	 */
	public static void manageOrgAssignment(Map<Long, Long> personRecPersonTypeMap, Map<Long, DynamicObject> personManageOrgMap, DynamicObject[] onBusManageOrg, DynamicObject ruleFilPer) {
		DynamicObjectCollection manageOrgs = ruleFilPer.getDynamicObjectCollection("manageorg");
		manageOrgs.clear();
		if (onBusManageOrg.length > 0) {
			manageOrgs.addNew();
			manageOrgs.get(0).set("fbasedataid", onBusManageOrg[0].getDynamicObject("manageorg"));
			manageOrgs.addNew();
			manageOrgs.get(1).set("fbasedataid", personManageOrgMap.get(ruleFilPer.getLong("employee.globalperson.id")));
		} else {
			manageOrgs.addNew();
			manageOrgs.get(0).set("fbasedataid", personManageOrgMap.get(ruleFilPer.getLong("employee.globalperson.id")));
		}
		ruleFilPer.set("primanageorg", personManageOrgMap.get(ruleFilPer.getLong("employee.globalperson.id")));
		ruleFilPer.set("recpersontype", personRecPersonTypeMap.get(ruleFilPer.getLong("employee.globalperson.id")));
	}

	/**
	 * Builds one unsaved record and appends it to filingPers; the caller saves the whole list. A
	 * cadre id present in cadreMap sets cadrefile and iscadre.
	 */
	public static void setFilPerInfoDynObj(Map<Long, Long> matchedEmployeeMap, Map<Long, DynamicObject> matchEmpPosOrgRelMap, List<Map<String, Long>> resultList, Long recPersonTypeId, String entryMethod, List<DynamicObject> filingPers, Long globalPersonId, Map<Long, Long> cadreMap, long onBusManageOrgId, long priManageOrgId) {
		DynamicObject filingPer = FILINGPERBASESERVICEHELPER.generateEmptyDynamicObject();
		filingPer.set("employee", matchedEmployeeMap.get(globalPersonId));
		filingPer.set("globalperson", globalPersonId);
		//获取干部任命中的明细
		Long cadreId = cadreMap.get(globalPersonId);
		Optional.ofNullable(cadreId).ifPresent(id -> {
			filingPer.set("cadrefile", id);
			//标识为干部，赋值为1
			filingPer.set("iscadre", 1);
		});
		DynamicObject empPosOrgRel = matchEmpPosOrgRelMap.get(globalPersonId);
		if(empPosOrgRel != null) {
			filingPer.set("name",empPosOrgRel.get("employee.name"));
			filingPer.set("number",empPosOrgRel.get("employee.empnumber"));
			filingPer.set("empposorgrel",empPosOrgRel.getLong("id"));
			long adminOrgId= empPosOrgRel.getLong("adminorg.id");
			filingPer.set("admorg",adminOrgId);
			LOG.info("FilPer.FilPerInfoDynObj.adminOrgId:{}", adminOrgId);
			LOG.info("FilPer.FilPerInfoDynObj.resultList:{}", resultList);
			// Every matching result row overwrites org, so the last match wins. When nothing
			// matches, org stays unset.
			for (Map<String, Long> result : resultList) {
				Long hrAdminOrgId = result.get("adminOrgId");
				if (hrAdminOrgId == adminOrgId) {
					//当前员工的任职经历中的行政组织与子组织中的行政组织相同时，存入员工任职经历中的人事业务单位
					Long hrBuId = result.get("hrBuId");
					filingPer.set("org", hrBuId);
				}
			}
		}

		filingPer.set("primanageorg", priManageOrgId);
		DynamicObjectCollection manageOrgs = filingPer.getDynamicObjectCollection("manageorg");
		// A value of 0 means there is no on-business manage org, as toAddFilPer passes when its
		// query returns nothing.
		if (onBusManageOrgId != 0L) {
			manageOrgs.addNew();
			manageOrgs.get(0).set("fbasedataid",onBusManageOrgId);
			manageOrgs.addNew();
			manageOrgs.get(1).set("fbasedataid", priManageOrgId);
		} else {
			manageOrgs.addNew();
			manageOrgs.get(0).set("fbasedataid", priManageOrgId);
		}
		filingPer.set("manageorg",manageOrgs);
		filingPer.set("recpersontype", recPersonTypeId);
		filingPer.set("indexfield", globalPersonId);
		filingPer.set("entrymethod", entryMethod);
		// New records start with effstatus null, status "C", enable "1", listtype "1" (the pending
		// list), and the current user as creator. buildFilingPerInfoDynObj uses the same defaults.
		filingPer.set("effstatus", null);
		filingPer.set("status", "C");
		filingPer.set("enable", "1");
		filingPer.set("listtype", "1");
		filingPer.set("creator", UserServiceHelper.getCurrentUserId());
		filingPers.add(filingPer);
	}

	/**
	 * 构建备案人员
	 */
	public static DynamicObject buildFilingPerInfoDynObj(Long employeeId, Long recPersonType, String entryMethod, long globalPersonId) {

		// Sets only the identity, type and status fields. initWorkExperience and initManageOrg are
		// the separate steps that fill in cadre, employment and manage-org data.
		DynamicObject filingPer = FILINGPERBASESERVICEHELPER.generateEmptyDynamicObject();
		filingPer.set("globalperson", globalPersonId);
		filingPer.set("employee", employeeId);
		filingPer.set("recpersontype", recPersonType);
		filingPer.set("indexfield", globalPersonId);
		filingPer.set("entrymethod", entryMethod);
		filingPer.set("effstatus", null);
		filingPer.set("status", "C");
		filingPer.set("enable", "1");
		filingPer.set("listtype", "1");
		filingPer.set("creator", UserServiceHelper.getCurrentUserId());

		return filingPer;
	}

	/**
	 * 设置工作经历
	 */
	public static void initWorkExperience(DynamicObject filingPer, Long cadreId, DynamicObject empPosOrgRelObj, List<Map<String, Long>> resultList) {
		//获取干部任命中的明细
		Optional.ofNullable(cadreId).ifPresent(id -> {
			// A null cadreId or empPosOrgRelObj skips its part. Unlike setFilPerInfoDynObj, name
			// and number are not set here, and the org rule is the same: the last matching result
			// row wins.
			filingPer.set("cadrefile", id);
			//标识为干部，赋值为1
			filingPer.set("iscadre", 1);
		});
		Optional.ofNullable(empPosOrgRelObj).ifPresent(empPosOrgRel -> {
			filingPer.set("empposorgrel", empPosOrgRel.getLong("id"));
			long adminOrgId= empPosOrgRel.getLong("adminorg.id");
			filingPer.set("admorg", adminOrgId);
			for (Map<String, Long> result : resultList) {
				Long hrAdminOrgId = result.get("adminOrgId");
				if (hrAdminOrgId == adminOrgId) {
					//当前员工的任职经历中的行政组织与子组织中的行政组织相同时，存入员工任职经历中的人事业务单位
					Long hrBuId = result.get("hrBuId");
					filingPer.set("org", hrBuId);
				}
			}
		});
	}

	/**
	 * 设置管理范围
	 */
	public static void initManageOrg(DynamicObject filingPer, long onBusManageOrgId, Long priManageOrgId) {

		// Appends to the existing collection without clearing it. On a fresh record from
		// buildFilingPerInfoDynObj, this gives [on-business, primary], or just [primary] when
		// onBusManageOrgId is 0.
		filingPer.set("primanageorg", priManageOrgId);
		//管理范围
		DynamicObjectCollection manageOrgList = filingPer.getDynamicObjectCollection("manageorg");
		if (onBusManageOrgId != 0L) {
			manageOrgList.addNew();
			manageOrgList.get(0).set("fbasedataid", onBusManageOrgId);
			manageOrgList.addNew();
			manageOrgList.get(1).set("fbasedataid", priManageOrgId);
		} else {
			manageOrgList.addNew();
			manageOrgList.get(0).set("fbasedataid", priManageOrgId);
		}

		filingPer.set("manageorg", manageOrgList);
	}
}
