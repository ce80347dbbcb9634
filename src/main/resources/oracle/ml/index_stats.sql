with
  function getIndexStats(coll_name varchar2) return varchar2
  is
    -- index names of a collection are '$ora:<collection>.<name>'; the primary key is _id_
    prefix  varchar2(4000) := '$ora:' || coll_name || '.';
    stats   json_array_t := new json_array_t;
    idx     json_object_t;
    acc     json_object_t;
    idx_key json_object_t;
  begin
    for r in (select i.index_name, o.created, k.constraint_name pk
                from user_soda_collections c
                join user_indexes i on i.table_name = c.object_name
                join user_objects o on o.object_name = i.index_name and o.object_type = 'INDEX'
                left join user_constraints k
                  on k.index_name = i.index_name and k.constraint_type = 'P'
               where c.uri_name = coll_name
               order by i.index_name) loop
      idx := new json_object_t;
      idx_key := new json_object_t;
      if r.pk is not null then
        idx.put('name', '_id_');
        idx_key.put('_id', 1);
      elsif substr(r.index_name, 1, length(prefix)) = prefix then
        idx.put('name', substr(r.index_name, length(prefix) + 1));
      else
        idx.put('name', r.index_name);
      end if;
      idx.put('key', idx_key);
      idx.put('host', sys_context('USERENV', 'SERVER_HOST'));
      -- access counts are not kept; ops is always 0
      acc := new json_object_t;
      acc.put('ops', 0);
      acc.put('since', r.created);
      idx.put('accesses', acc);
      stats.append(idx);
    end loop;
    return stats.to_string;
  end;
