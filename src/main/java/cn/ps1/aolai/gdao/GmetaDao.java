/*
 * MyBatis mapper with the same names, @Param names and signatures as the Aolai mapper from create
 * through exists, so both can be driven by the same argument maps. It is still a separate
 * interface, backed by its own mapper bean. In place of the two role lookups it offers
 * getMetaTable, which takes no arguments and returns each row as a map of strings.
 */
package cn.ps1.aolai.gdao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/********************************************************************
* 主数据库服务 *
*********************************************************************/
@Repository
public interface GmetaDao {
	
	public void create (Map<String, String> map);
	public void drop (Map<String, String> map);
	public void modify (Map<String, String> map);
	public List<Map<String, String>> query (@Param("sql") String sql);
	public int addOne (@Param("map") Map<String, String> map,  @Param("data") Map<String, Object> data);
	public int batchAdd (@Param("map") Map<String, String> map, @Param("data") Map<String, Object> data, @Param("list") List<Map<String, Object>> list);
	public Map<String, String> findOne (@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);
	public List<Map<String, String>> findList (@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);
	public int update (@Param("map") Map<String, String> map,  @Param("values") Map<String, Object> values,  @Param("cond") Map<String, Object> cond);
	public int delete (@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);
	public int exists (@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);
	public List<Map<String, String>> getMetaTable();

}
