/*
 * Maps one search of a word to a row of the dict_word_search_history table through LiteOrm.
 */
package com.velnozo.dolphindict.business.dao.obj;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * A searched word and when it was searched.
 */
@Table("dict_word_search_history")
public class DbDictWordSearchHistory {
    /**
     * LiteOrm assigns the id on insert, counting up.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("_id")
    public long id;
    public String word;
    public long createTime;
}
