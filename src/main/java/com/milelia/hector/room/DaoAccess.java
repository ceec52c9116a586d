package com.milelia.hector.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Queries on notes (Task) and folders (Category). None may run on the main thread.
 */
@Dao
public interface DaoAccess {

    @Insert
    void insertTask(Task task);

    @Insert
    void insertCategory(Category category);

    /**
     * Ordered by id, so that lists built from it keep the same order between loads.
     */
    @Query("SELECT * FROM Category ORDER BY id")
    List<Category> getAllCategories();

    /**
     * Number of notes in the folder idCategory.
     */
    @Query("SELECT COUNT(*) FROM Task WHERE idCategory = :idCategory")
    int getCount(int idCategory);

    /**
     * Notes of the folder idCategory.
     */
    @Query("SELECT * FROM Task WHERE idCategory = :idCategory")
    List<Task> getCategory(int idCategory);

    @Query("SELECT * FROM Category WHERE id = :id")
    Category getCategoryFromId(int id);

    @Query("SELECT * FROM Task")
    List<Task> getAll();

    @Delete
    void deleteSelection(List<Task> tasks);

    @Delete
    void deleteCategory(Category category);

    @Update
    void updateSelected(List<Task> tasks);

    @Update
    void updateCategory(Category category);

    @Update
    void updateTask(Task task);

    @Delete
    void delete(Task task);
}
