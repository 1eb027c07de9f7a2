/*
 * Maps alias-keyed request data onto physical columns using per-table metadata rows kept in the
 * GMETA table. getMetaList reads those rows and getDto turns them into a "dto" map: alias to
 * column, plus "!t" type, "!p" key-flag and "!i" multilingual entries. That map is cached in Redis
 * under "m." plus the table name. The insert, delete, update, find and exists methods translate
 * their inputs through the dto with setFieldData, setCondition, setAlias and getOrder, then pass
 * table, select-list and condition maps to AolaiDao. Condition keys carry their operator as a
 * suffix, such as "NAME=". The class also builds CREATE TABLE column lists from the same metadata
 * and probes information_schema.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.gdao.GmetaDao;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.FzlbHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AolaiService {
	private static Logger		LOG		= Logger.getLogger(AolaiService.class);
	/**
	 * Name of the metadata table; it is put under "table" in every DAO parameter map built for
	 * metadata reads and writes.
	 */
	private static final String	META	= "GMETA";
	/**
	 * Chunk size for batchAdd, so 450 items are sent as sub-lists of 200, 200 and 50.
	 */
	private static final int	COUNT	= 200;

	@Autowired
	private AolaiDao			aolaiDao;

	@Autowired
	private GmetaDao			gmetaDao;

	@Autowired
	private RedisService		redisSvc;

	@Autowired
	private UtilsService		utilsSvc;

	/**
	 * Metadata DTO: alias to GMETA column. It is filled once in the static block and only read
	 * afterwards; getMetaDto copies it before adding to it.
	 */
	private static Map<String, String> gmeta = new HashMap<>();

	static {
		gmeta.put("field", "META_FIELD");
		gmeta.put("alias", "META_ALIAS");
		gmeta.put("name", "META_NAME");
		gmeta.put("type", "META_TYPE");
		gmeta.put("null", "META_NULL");
		gmeta.put("i18n", "META_I18N");
		gmeta.put("pkey", "META_PKEY");
		gmeta.put("width", "META_WIDTH");
		gmeta.put("default", "META_DEFAULT");
		gmeta.put("sort", "META_SORT");
	}

	public List<Map<String, String>> getMetaTable() {
		return gmetaDao.getMetaTable();
	}

	/**
	 * Copies gmeta rather than mutating it, and adds "table" only here. As a result, select lists
	 * built from gmeta in getMetaList and getMetaData never include META_TABLE.
	 */
	private Map<String, String> getMetaDto() {
		HashMap<String, String> hmap = new HashMap<>();
		hmap.putAll(gmeta);
		hmap.put("table", "META_TABLE");
		return hmap;
	}

	/**
	 * Keeps only the keys known to the metadata DTO, with their values. If nothing is left, "2" is
	 * returned without touching the DAO. With dupl set, "dupl"="1" is passed to the DAO.
	 */
	public Map<String, String> addMetaData(Map<String, Object> data, boolean dupl) {
		data = setFieldData(getMetaDto(), data, true);
		if (utilsSvc.isEmpty(data)) {
			return utilsSvc.result("2");
		}
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("table", META);
		if (dupl) {
			parms.put("dupl", "1");
		}
		LOG.info("-> addRecord..." + data);
		return utilsSvc.result(gmetaDao.addOne(parms, data) > 0);
	}

	/**
	 * Each list entry becomes its own equality condition. Entries that share no key with the DTO
	 * are skipped rather than deleted with an empty condition. The result is true if at least one
	 * row was removed across all entries.
	 */
	public Map<String, String> delMetaData(List<Map<String, Object>> list) {
		int count = 0;
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> cond = setCondition(getMetaDto(), list.get(i), null);
			if (!utilsSvc.isEmpty(cond)) {
				map.put("table", META);
				count += aolaiDao.delete(map, cond);
			}
		}
		return utilsSvc.result(count > 0);
	}

	/**
	 * Reads the metadata rows whose META_TABLE equals the table, selecting every gmeta column
	 * aliased back to its key and sorted by META_SORT. A null or empty result is returned
	 * unchanged.
	 */
	public List<Map<String, String>> getMetaList(String table) {
		Map<String, String> map = new HashMap<String, String>();
		Map<String, Object> cond = new HashMap<String, Object>();
		map.put("table", META);
		map.put("alias", setAlias(gmeta, null));
		map.put("order", "META_SORT");
		cond.put("META_TABLE=", table);
		List<Map<String, String>> metaList = gmetaDao.findList(map, cond);
		if (metaList == null || metaList.size() == 0) {
			return metaList;
		}
		List<Map<String, String>> fzlbList = FzlbHolder.get();
		// For JZPZ only, one extra field is appended per FzlbHolder entry. For example, fzlbm "ab"
		// gives field "JZPZ_AB" and alias "jzpzab". These entries carry no type or pkey, so getDto
		// stores null for their "!t" and "!p" entries.
		if ("JZPZ".equals(table) && fzlbList != null) {
			Map<String, String> jzpz = null;
			for (Map<String, String> fzlb : fzlbList) {
				jzpz = new HashMap<String, String>();
				jzpz.put("field", "JZPZ_" + fzlb.get("fzlbm").toUpperCase());
				jzpz.put("alias", "jzpz" + fzlb.get("fzlbm").toLowerCase());
				metaList.add(jzpz);
			}
		}
		// Runs whenever metadata rows were found, for any table, so the holder contents are
		// consumed by the first such lookup.
		FzlbHolder.remove();
		return metaList;
	}

	/**
	 * Returns metadata rows whose alias is in a "|"-separated list resolved through
	 * utilsSvc.getArgs.
	 */
	public List<Map<String, String>> getMetaData(String args) {
		args = utilsSvc.getArgs(args);
		Map<String, String> map = new HashMap<String, String>();
		Map<String, Object> cond = new HashMap<String, Object>();
		map.put("table", META);
		map.put("alias", setAlias(gmeta, null));
		map.put("order", "META_SORT");
		// Backslashes and single quotes are doubled before quoting. Each "|" then closes one
		// literal and opens the next, so "a|b" becomes ('a','b').
		String quoted = args.replace("\\", "\\\\").replace("'", "''");
		cond.put("META_ALIAS in", "('" + quoted.replace("|", "','") + "')");
		return gmetaDao.findList(map, cond);
	}

	public String[] getDtoKeys() {
		return getDtoKeys(gmeta);
	}

	/**
	 * Returns every key of the map followed by "table" as the last element. For gmeta this is 10
	 * keys plus "table", 11 in all. The order of the map keys follows HashMap iteration.
	 */
	public String[] getDtoKeys(Map<String, String> map) {
		int size = map.size();
		String[] keys = new String[size + 1];
		map.keySet().toArray(keys);
		keys[size] = "table";
		return keys;
	}

	/**
	 * Columns come from the dto, and a multilingual alias is suffixed with the row's own "i18n"
	 * value. For example, name with "i18n"="EN" is stored as NAME_EN. Unknown keys are dropped.
	 */
	public Map<String, String> addRecord(String table, Map<String, String> dto, Map<String, Object> data, boolean dupl) {
		data = setFieldData(dto, data, true);
		if (utilsSvc.isEmpty(data)) {
			return utilsSvc.result("2");
		}
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("table", table);
		if (dupl) {
			parms.put("dupl", "1");
		}
		LOG.info("-> addRecord..." + data);
		return utilsSvc.result(aolaiDao.addOne(parms, data) > 0);
	}

	public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
		return addRecord(table, getDto(table), data, dupl);
	}

	public Map<String, String> addRecord(String table, Map<String, Object> data) {
		return addRecord(table, data, false);
	}

	/**
	 * The table becomes base.table, but the dto is looked up by the bare table name, so every base
	 * shares one metadata definition.
	 */
	public Map<String, String> addRecord(String base, String table, Map<String, Object> data, boolean dupl) {
		return addRecord(getTable(base, table), getDto(table), data, dupl);
	}

	public Map<String, String> addRecord(String base, String table, Map<String, Object> data) {
		return addRecord(base, table, data, false);
	}

	/**
	 * Only the first item, with "i18n" set to lang, decides the column list. That item is mutated
	 * in the caller's list. Because isVal is false, the map built here pairs each column with its
	 * alias name, not a value.
	 */
	public Map<String, String> batchAdd(String table, Map<String, String> dto, List<Map<String, Object>> items, String lang, boolean dupl) {
		if (items.size() == 0) {
			return utilsSvc.result("2");
		}
		Map<String, Object> data = items.get(0);
		data.put("i18n", lang);
		data = setFieldData(dto, data, false);
		if (utilsSvc.isEmpty(data)) {
			return utilsSvc.result("2");
		}
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("table", table);
		if (dupl) {
			parms.put("dupl", "1");
		}
		int listSize = items.size();
		int interval = COUNT;
		// The last chunk is shortened so subList stays in range. For 450 items: i=0 gives 200,
		// i=200 gives 200, and i=400 shrinks interval to 50 for subList(400,450).
		for (int i = 0; i < items.size(); i += interval) {
			if (i + interval > listSize) {
				interval = listSize - i;
			}
			aolaiDao.batchAdd(parms, data, items.subList(i, i + interval));
		}
		LOG.info("->batchAdd..." + parms);
		// Returns true once every chunk has been handed to the DAO, whatever row counts it
		// produced.
		return utilsSvc.result(true);
	}

	public Map<String, String> batchAdd(String base, String table, List<Map<String, Object>> items, String lang, boolean dupl) {
		Map<String, String> dto = getDto(table);
		return batchAdd(getTable(base, table), dto, items, lang, dupl);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, String lang, boolean dupl) {
		return batchAdd(table, getDto(table), items, lang, dupl);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, String lang) {
		return batchAdd(table, items, lang, false);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items) {
		return batchAdd(table, items, null);
	}

	/**
	 * Reads "fields" as a JSON list. Duplicate handling is switched on by the mere presence of the
	 * "duplte" key, whatever its value. A missing "base" leaves the table name bare.
	 */
	public Map<String, String> batchAdd(Map<String, String> map) {
		List<Map<String, Object>> list = utilsSvc.json2List(map.get("fields"));
		return batchAdd(map.get("base"), map.get("table"), list, map.get("i18n"), map.containsKey("duplte"));
	}

	/**
	 * joint replaces the default "=" operator; for example, joint "like" turns alias name into key
	 * "NAME like". An empty condition returns "2", so no delete runs without a condition.
	 */
	private Map<String, String> delete(String table, Map<String, String> dto, Map<String, Object> where, String joint) {
		Map<String, Object> cond = setCondition(dto, where, joint);
		if (utilsSvc.isEmpty(cond)) {
			return utilsSvc.result("2");
		}
		LOG.info("-> delete..." + cond);
		Map<String, String> map = new HashMap<String, String>();
		map.put("table", table);
		return utilsSvc.result(aolaiDao.delete(map, cond) > 0);
	}

	public Map<String, String> delete(String table, Map<String, Object> where, String joint) {
		return delete(table, getDto(table), where, joint);
	}

	public Map<String, String> delete(String table, Map<String, Object> where) {
		return delete(table, getDto(table), where, null);
	}

	public Map<String, String> delete(String base, String table, Map<String, Object> where, String joint) {
		return delete(getTable(base, table), getDto(table), where, joint);
	}

	public Map<String, String> delete(String base, String table, Map<String, Object> where) {
		return delete(base, table, where, null);
	}

	public Map<String, String> delete(Map<String, String> map) {
		Map<String, Object> where = utilsSvc.json2Map(map.get("where"));
		return delete(map.get("base"), map.get("table"), where);
	}

	/**
	 * Same per-entry loop as delMetaData, but against a given table and dto. The result is true if
	 * any entry removed a row.
	 */
	public Map<String, String> batchDelete(String table, Map<String, String> dto, List<Map<String, Object>> list) {
		int count = 0;
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> cond = setCondition(dto, list.get(i), null);
			if (!utilsSvc.isEmpty(cond)) {
				map.put("table", table);
				count += aolaiDao.delete(map, cond);
			}
		}
		return utilsSvc.result(count > 0);
	}

	public Map<String, String> batchDelete(String base, String table, List<Map<String, Object>> list) {
		return batchDelete(getTable(base, table), getDto(table), list);
	}

	public Map<String, String> batchDelete(String base, String table, String where) {
		return batchDelete(base, table, utilsSvc.json2List(where));
	}

	public Map<String, String> batchDelete(String table, List<Map<String, Object>> list) {
		return batchDelete(table, getDto(table), list);
	}

	public Map<String, String> batchDelete(String table, String where) {
		return batchDelete(table, utilsSvc.json2List(where));
	}

	/**
	 * Both maps go through setCondition, so set-values also get an "=" suffix, for example
	 * {"name":"x"} becomes "NAME="->"x". If either the condition or the values come out empty, "2"
	 * is returned before any update.
	 */
	public Map<String, String> update(String table, Map<String, String> dto, Map<String, Object> fields, Map<String, Object> where, String joint) {
		Map<String, Object> cond = setCondition(dto, where, joint);
		Map<String, Object> values = setCondition(dto, fields);
		if (utilsSvc.isEmpty(cond) || utilsSvc.isEmpty(values)) {
			return utilsSvc.result("2");
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("table", table);
		return utilsSvc.result(aolaiDao.update(map, values, cond) > 0);
	}

	public Map<String, String> update(String base, String table, Map<String, Object> fields, Map<String, Object> where, String joint) {
		Map<String, String> dto = getDto(table);
		return update(getTable(base, table), dto, fields, where, joint);
	}

	public Map<String, String> update(String base, String table, Map<String, Object> fields, Map<String, Object> where) {
		return update(base, table, fields, where, null);
	}

	public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where, String joint) {
		// A null base makes getTable return the bare table name.
		return update(null, table, fields, where, joint);
	}

	public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where) {
		return update(null, table, fields, where, null);
	}

	/**
	 * lang is written into both maps so that multilingual columns in the values and in the
	 * condition get the same suffix. The "i18n" entry itself survives only if the dto has an alias
	 * of that name.
	 */
	public Map<String, String> update(Map<String, String> map, String lang) {
		Map<String, Object> fields = utilsSvc.json2Map(map.get("fields"));
		Map<String, Object> where = utilsSvc.json2Map(map.get("where"));
		fields.put("i18n", lang);
		where.put("i18n", lang);
		return update(map.get("base"), map.get("table"), fields, where);
	}

	/**
	 * Reads "table", "base", "alias" (select-list args), "limit" and "joint" from args. The
	 * language for column suffixes comes from where's "i18n" entry.
	 */
	public List<Map<String, String>> findList(Map<String, String> args, Map<String, Object> where, Map<String, String> order) {
		String table = args.get("table");
		Map<String, String> dto = getDto(table);
		String base = args.get("base");
		String alias = args.get("alias");
		String limit = args.get("limit");
		String joint = args.get("joint");
		String i18n = null;
		if (where != null) {
			i18n = String.valueOf(where.get("i18n"));
		}
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("table", getTable(base, table));
		parms.put("alias", setAlias(dto, i18n, alias));
		Map<String, Object> cond = setCondition(dto, where, joint);
		String sort = getOrder(dto, order, i18n);
		if (sort.length() > 0) {
			parms.put("order", sort);
		}
		// Without an explicit limit, the configured "limit.rows" value is used.
		if (utilsSvc.isEmpty(limit)) {
			String rows = utilsSvc.getConf("limit.rows");
			parms.put("limit", rows);
		} else {
			parms.put("limit", limit);
		}
		return aolaiDao.findList(parms, cond);
	}

	public List<Map<String, String>> findList(Map<String, String> args, Map<String, Object> where) {
		return findList(args, where, null);
	}

	/**
	 * base is put only when non-null, so a null base leaves the table name bare.
	 */
	public List<Map<String, String>> findList(String base, String table, String alias, Map<String, Object> where) {
		Map<String, String> args = new HashMap<>();
		if (base != null) {
			args.put("base", base);
		}
		args.put("table", table);
		args.put("alias", alias);
		return findList(args, where, null);
	}

	public List<Map<String, String>> findList(String table, String alias, Map<String, Object> where) {
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		args.put("alias", alias);
		return findList(args, where, null);
	}

	/**
	 * keys selects a subset of aliases through setAlias. A condition that maps to nothing returns
	 * "2", and a missing row returns result(false), so callers receive either the row or a status
	 * map.
	 */
	public Map<String, String> findOne(String table, Map<String, String> dto, Map<String, Object> where, String keys) {
		Map<String, Object> cond = setCondition(dto, where, null);
		if (utilsSvc.isEmpty(cond)) {
			return utilsSvc.result("2");
		}
		Map<String, String> map = new HashMap<String, String>();
		String i18n = String.valueOf(where.get("i18n"));
		map.put("table", table);
		map.put("alias", setAlias(dto, i18n, keys));
		map = aolaiDao.findOne(map, cond);
		if (map == null) {
			return utilsSvc.result(false);
		}
		return map;
	}

	public Map<String, String> findOne(String base, String table, Map<String, Object> where, String keys) {
		return findOne(getTable(base, table), getDto(table), where, keys);
	}

	public Map<String, String> findOne(String base, String table, Map<String, Object> where) {
		return findOne(getTable(base, table), getDto(table), where, null);
	}

	public Map<String, String> findOne(String table, Map<String, Object> where, String keys) {
		return findOne(null, table, where, keys);
	}

	public Map<String, String> findOne(String table, Map<String, Object> where) {
		return findOne(null, table, where, null);
	}

	public Map<String, String> findOne(Map<String, String> map, String keys) {
		Map<String, Object> where = utilsSvc.json2Map(map.get("where"));
		return findOne(map.get("base"), map.get("table"), where, keys);
	}

	public Map<String, String> findOne(Map<String, String> map) {
		return findOne(map, null);
	}

	/**
	 * Unlike delete and update, an empty or null condition is still passed to the DAO.
	 */
	public boolean exists(String table, Map<String, String> dto, Map<String, Object> where, String joint) {
		Map<String, Object> cond = setCondition(dto, where, joint);
		Map<String, String> map = new HashMap<String, String>();
		map.put("table", table);
		return aolaiDao.exists(map, cond) > 0;
	}

	public boolean exists(String base, String table, Map<String, Object> where, String joint) {
		Map<String, String> dto = getDto(table);
		return exists(getTable(base, table), dto, where, joint);
	}

	public boolean exists(String base, String table, Map<String, Object> where) {
		return exists(base, table, where, null);
	}

	public boolean exists(String table, Map<String, Object> where, String joint) {
		return exists(table, getDto(table), where, joint);
	}

	public boolean exists(String table, Map<String, Object> where) {
		return exists(table, getDto(table), where, null);
	}

	public boolean exists(Map<String, String> map) {
		Map<String, Object> where = utilsSvc.json2Map(map.get("where"));
		return exists(map.get("base"), map.get("table"), where);
	}

	public List<Map<String, String>> query(String sql) {
		return aolaiDao.query(sql);
	}

	/**
	 * alias is used as the select list exactly as given, without setAlias. The DAO result is
	 * returned directly, including null.
	 */
	public Map<String, String> findOne(String table, Map<String, String> dto, String alias, Map<String, Object> where) {
		Map<String, Object> cond = setCondition(dto, where, null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("table", table);
		map.put("alias", alias);
		return aolaiDao.findOne(map, cond);
	}

	public Map<String, String> findOne(String base, String table, String alias, Map<String, Object> where) {
		return findOne(getTable(base, table), getDto(table), alias, where);
	}

	public Map<String, String> queryOne(String table, String alias, Map<String, Object> where) {
		return findOne(table, getDto(table), alias, where);
	}

	public String getParm(String base, String key) {
		return getParm(base, null, key);
	}

	/**
	 * Reads parmval from the PARM table by parmkey. A blank language defaults to "ZH", and the
	 * select list comes from the "getParmList" args.
	 */
	public String getParm(String base, String i18n, String key) {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("parmkey", key);
		where.put("i18n", i18n);
		if (utilsSvc.isBlank(i18n)) {
			where.put("i18n", "ZH");
		}
		return findOne(base, "PARM", where, "getParmList").get("parmval");
	}

	/**
	 * Collects the CONF rows with the given conftag and turns them into a confkey-to-confval map.
	 */
	public Map<String, String> getConf(String base, String tag) {
		Map<String, Object> where = new HashMap<String, Object>();
		where.put("conftag", tag);
		List<Map<String, String>> list = findList(base, "CONF", "getConfList", where);
		return utilsSvc.list2Map(list, "confkey", "confval");
	}

	/**
	 * Writes the computed select list into the caller's map under "alias" before the DAO call.
	 * Column names come from the PAGE table's dto.
	 */
	public List<Map<String, String>> getMenuRole(Map<String, String> map, String args) {
		map.put("alias", setAlias(getDto("PAGE"), map.get("i18n"), args));
		return aolaiDao.getMenuRole(map);
	}

	public List<Map<String, String>> getMenuRole(Map<String, String> map) {
		return getMenuRole(map, "getMenuRole");
	}

	/**
	 * Same pattern as getMenuRole, using the ACTION table's dto.
	 */
	public List<Map<String, String>> getActionRole(Map<String, String> map, String args) {
		map.put("alias", setAlias(getDto("ACTION"), map.get("i18n"), args));
		return aolaiDao.getActionRole(map);
	}

	public List<Map<String, String>> getActionRole(Map<String, String> map) {
		return getActionRole(map, "getActionRole");
	}

	/**
	 * With no requested order, sorts by the primary-key columns. For example, {id:ID, id!p:1,
	 * code:CODE, code!p:1} gives "ID,CODE" in HashMap order. Otherwise each requested alias known
	 * to the dto adds "column direction"; for example, name:desc with lang EN and name!i gives
	 * "NAME_EN desc".
	 */
	private String getOrder(Map<String, String> dto, Map<String, String> data, String lang) {
		String sort = "";
		if (data == null || data.isEmpty()) {
			for (Map.Entry<String, String> e : dto.entrySet()) {
				String key = e.getKey();
				// indexOf must be above zero, so a key starting with "!p" is ignored. Only a flag
				// value of "1" counts.
				if (key.indexOf("!p") > 0 && "1".equals(e.getValue())) {
					if (sort.length() > 0) {
						sort = sort + ",";
					}
					key = key.substring(0, key.indexOf("!p"));
					sort = sort + dto.get(key);
				}
			}
			return sort;
		}
		for (Map.Entry<String, String> e : data.entrySet()) {
			String key = e.getKey();
			if (dto.containsKey(key)) {
				if (sort.length() > 0) {
					sort = sort + ",";
				}
				String field = i18n(dto, key, lang);
				sort = sort + field + " " + e.getValue();
			}
		}
		return sort;
	}

	/**
	 * Appends "_" plus lang only when the alias is flagged "!i" and lang is not blank. For
	 * example, NAME with EN becomes NAME_EN.
	 */
	private String i18n(Map<String, String> dto, String key, String lang) {
		String field = dto.get(key);
		if (!utilsSvc.isBlank(lang) && dto.containsKey(key + "!i")) {
			field = field + "_" + lang;
		}
		return field;
	}

	private Map<String, Object> setCondition(Map<String, String> dto, Map<String, Object> parms) {
		return setCondition(dto, parms, null);
	}

	/**
	 * Empty input is returned as it came, null or empty. A null joint means "=", and any other
	 * joint is prefixed with a space, so "in" yields "ID in". Keys unknown to the dto are dropped,
	 * and each column is language-suffixed using parms' own "i18n" entry.
	 */
	private Map<String, Object> setCondition(Map<String, String> dto, Map<String, Object> parms, String joint) {
		if (utilsSvc.isEmpty(parms)) {
			return parms;
		}
		Map<String, Object> cond = new HashMap<String, Object>();
		joint = joint == null ? "=" : " " + joint;
		for (Map.Entry<String, Object> e : parms.entrySet()) {
			String key = e.getKey();
			if (!dto.containsKey(key)) {
				continue;
			}
			key = i18n(dto, key, String.valueOf(parms.get("i18n")));
			cond.put(key + joint, e.getValue());
		}
		return cond;
	}

	/**
	 * Returns null on empty input. isVal chooses between keeping each value (single inserts) and
	 * the alias name itself (batch column templates).
	 */
	private Map<String, Object> setFieldData(Map<String, String> dto, Map<String, Object> parms, boolean isVal) {
		if (utilsSvc.isEmpty(parms)) {
			return null;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : parms.entrySet()) {
			String key = e.getKey();
			if (!dto.containsKey(key)) {
				continue;
			}
			key = i18n(dto, key, String.valueOf(parms.get("i18n")));
			data.put(key, isVal ? e.getValue() : e.getKey());
		}
		return data;
	}

	/**
	 * Builds a one-off dto from the given metadata rows and returns the full select list for it.
	 */
	public String getFieldAlias(List<Map<String, String>> meta, String lang) {
		return setAlias(getDto(meta), lang);
	}

	/**
	 * Joins one select expression per plain alias, skipping the "!"-flag keys. The result looks
	 * like "NAME as 'name',CAST(ID AS CHAR) as 'id'".
	 */
	private String setAlias(Map<String, String> dto, String lang) {
		String alias = "";
		for (Map.Entry<String, String> e : dto.entrySet()) {
			String key = e.getKey();
			if (key.contains("!")) {
				continue;
			}
			if (alias.length() > 0) {
				alias = alias + ",";
			}
			alias = alias + setAlias(dto, key, e.getValue(), lang);
		}
		return alias;
	}

	/**
	 * args is resolved by utilsSvc.getArgs into a "|"-separated list of aliases. Empty args, or an
	 * empty resolved value, falls back to every alias.
	 */
	private String setAlias(Map<String, String> dto, String lang, String args) {
		if (utilsSvc.isEmpty(args)) {
			return setAlias(dto, lang);
		}
		String val = utilsSvc.getArgs(args);
		if (val.length() == 0) {
			return setAlias(dto, lang);
		}
		String[] arr = val.split("\\|");
		String alias = "";
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				alias = alias + ",";
			}
			alias = alias + setAlias(dto, arr[i], dto.get(arr[i]), lang);
		}
		return alias;
	}

	/**
	 * matches tests the whole type string. "T" followed by at least one character is formatted as
	 * a date-time string. A type starting with I, D, B or S and longer than one character is cast
	 * to CHAR. The language suffix is added only when a type exists and neither rule applied; for
	 * example, VARCHAR(20) with !i and EN gives "NAME_EN as 'name'".
	 */
	private String setAlias(Map<String, String> dto, String key, String val, String lang) {
		String type = dto.get(key + "!t");
		if (type != null) {
			if (type.matches("T.+")) {
				val = "DATE_FORMAT(" + val + ",'%Y-%m-%d %T')";
			} else if (type.matches("[IDBS].+")) {
				val = "CAST(" + val + " AS CHAR)";
			} else if (dto.containsKey(key + "!i") && !utilsSvc.isBlank(lang)) {
				val = val + "_" + lang;
			}
		}
		return val + " as '" + key + "'";
	}

	/**
	 * A Redis miss rebuilds the dto from the metadata and caches it for Const.TEN_HH. It stays
	 * null when the table has no metadata rows. dropTable deletes this key.
	 */
	private Map<String, String> getDto(String table) {
		String key = "m." + table;
		Map<String, String> dto = redisSvc.hmget(key);
		if (dto == null) {
			dto = getDto(getMetaList(table));
			if (dto != null) {
				redisSvc.hmset(key, dto, Const.TEN_HH);
			}
		}
		return dto;
	}

	private Map<String, String> getDto(List<Map<String, String>> metaList) {
		if (metaList.size() == 0) {
			return null;
		}
		// alias -> field, plus "!t" type, "!p" primary key flag and "!i" multilingual flag entries
		Map<String, String> dto = new HashMap<>();
		for (int i = 0; i < metaList.size(); i++) {
			Map<String, String> meta = metaList.get(i);
			String alias = meta.get("alias");
			dto.put(alias, meta.get("field"));
			dto.put(alias + "!t", meta.get("type"));
			dto.put(alias + "!p", meta.get("pkey"));
			if ("1".equals(meta.get("i18n"))) {
				dto.put(alias + "!i", meta.get("i18n"));
			}
		}
		return dto;
	}

	public String getTable(Map<String, String> map, String table) {
		return getTable(getBase(map), table);
	}

	/**
	 * A null base returns the table unchanged; otherwise the result is "base.table".
	 */
	public String getTable(String base, String table) {
		return base == null ? table : base + "." + table;
	}

	public String getBaseObj(Map<String, Object> map) {
		return getBase(map.get("baseid") + "");
	}

	public String getBase(Map<String, String> map) {
		return getBase(map.get("baseid"));
	}

	/**
	 * The base name is "base" followed by the id, for example 12 gives "base12".
	 */
	public String getBase(Object baseid) {
		return "base" + baseid;
	}

	/**
	 * Keys use the "column=" form that setCondition produces, so the DAO receives the same
	 * condition shape here.
	 */
	public boolean tableExists(String base, String table) {
		Map<String, String> map = new HashMap<String, String>();
		Map<String, Object> cond = new HashMap<String, Object>();
		cond.put("TABLE_SCHEMA=", base);
		cond.put("TABLE_NAME=", table);
		map.put("table", "information_schema.TABLES");
		return aolaiDao.exists(map, cond) > 0;
	}

	/**
	 * Matches the column in any table of the schema, not in one particular table.
	 */
	public boolean columnExists(String base, String column) {
		Map<String, String> map = new HashMap<String, String>();
		Map<String, Object> cond = new HashMap<String, Object>();
		cond.put("TABLE_SCHEMA=", base);
		cond.put("COLUMN_NAME=", column);
		map.put("table", "information_schema.COLUMNS");
		return aolaiDao.exists(map, cond) > 0;
	}

	/**
	 * The cached dto is removed so later lookups reload metadata for the table. The method returns
	 * true without checking the DAO outcome.
	 */
	public Map<String, String> dropTable(String base, String table) {
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("table", getTable(base, table));
		aolaiDao.drop(parms);
		redisSvc.del("m." + table);
		return utilsSvc.result(true);
	}

	/**
	 * Columns come from the bare table's metadata, while the table itself is created under
	 * base.table.
	 */
	public Map<String, String> createTable(String base, String table) {
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("table", getTable(base, table));
		parms.put("fields", getMetaSql(getMetaList(table)));
		LOG.debug("-> createTable..." + parms);
		aolaiDao.create(parms);
		return utilsSvc.result(true);
	}

	/**
	 * Each metadata row becomes "FIELD TYPE [NOT NULL] [DEFAULT x]", with "null"="1" meaning NOT
	 * NULL. The null, pkey, default and i18n values must be non-null because methods are called on
	 * them. A multilingual row expands per locale; with ZH and EN this gives "NAME_ZH
	 * VARCHAR(20),NAME_EN VARCHAR(20)".
	 */
	private String getMetaSql(List<Map<String, String>> meta) {
		String sql = "";
		String pkey = "";
		String[] lang = utilsSvc.locales();
		for (int i = 0; i < meta.size(); i++) {
			if (i > 0) {
				sql += ",";
			}
			Map<String, String> map = meta.get(i);
			if (map.get("i18n").equals("1")) {
				for (int j = 0; j < lang.length; j++) {
					if (j > 0) {
						sql += ",";
					}
					String field = map.get("field") + "_" + lang[j];
					sql += field + " " + map.get("type");
					if (map.get("null").equals("1")) {
						sql += " NOT NULL";
					}
					if (map.get("pkey").equals("1")) {
						if (pkey.length() > 0) {
							pkey += ",";
						}
						pkey += field;
					}
					if (map.get("default").length() > 0) {
						sql += " DEFAULT " + map.get("default");
					}
				}
			} else {
				String field = map.get("field");
				sql += field + " " + map.get("type");
				if (map.get("null").equals("1")) {
					sql += " NOT NULL";
				}
				if (map.get("pkey").equals("1")) {
					if (pkey.length() > 0) {
						pkey += ",";
					}
					pkey += field;
				}
				if (map.get("default").length() > 0) {
					sql += " DEFAULT " + map.get("default");
				}
			}
		}
		// Every key column, each locale copy included, is collected into one composite PRIMARY KEY
		// clause.
		if (pkey.length() > 0) {
			sql += ",PRIMARY KEY (" + pkey + ")";
		}
		return sql;
	}

	/**
	 * Only aliases whose pkey is "1" are kept, then "table" is appended. A single key alias id
	 * therefore yields ["id","table"].
	 */
	public String[] getDtoKeys(String table) {
		List<Map<String, String>> metaList = getMetaList(table);
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < metaList.size(); i++) {
			Map<String, String> meta = metaList.get(i);
			if ("1".equals(meta.get("pkey"))) {
				map.put(meta.get("alias"), meta.get("field"));
			}
		}
		return getDtoKeys(map);
	}
}
