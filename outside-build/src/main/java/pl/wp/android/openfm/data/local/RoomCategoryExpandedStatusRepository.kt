/*
 * Stores and reads whether each category is shown expanded. It converts between the domain
 * CategoryExpandedStatus and the DAO's entity with two mappers, one per direction. Writes map and
 * then upsert; reads come from the DAO and are mapped back, and a single lookup falls back to a
 * default.
 */
package pl.wp.android.openfm.data.local

import com.radio.app.core.data.CategoryExpandedStatusRepository
import com.radio.app.core.data.dao.ChapterDao
import com.radio.app.core.domain.mapper.category.ExpandedStatusLocalStore
import com.radio.app.core.domain.mapper.category.ExpandedStatusMapper
import com.radio.app.core.domain.model.CategoryExpandedStatus
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

class RoomCategoryExpandedStatusRepository(
    private val categoryExpandedStatusDao: ChapterDao,
    private val categoryExpandedStatusEntityToCategoryExpandedStatusMapper: ExpandedStatusLocalStore,
    private val categoryExpandedStatusToCategoryExpandedStatusEntityMapper: ExpandedStatusMapper
): CategoryExpandedStatusRepository {
    override fun updateCategoryExpandedStatus(newExpandedStatus: CategoryExpandedStatus): Completable {
        return categoryExpandedStatusDao.upsert(
            categoryExpandedStatusToCategoryExpandedStatusEntityMapper.map(newExpandedStatus)
        )
    }

    /**
     * onErrorReturn catches any error, including a mapper failure, and returns the default
     * instead; for example, id 7 with no row yields CategoryExpandedStatus(7, true).
     */
    override fun getCategoryExpandedStatus(categoryId: Int): Single<CategoryExpandedStatus> {
        return categoryExpandedStatusDao.getByCategoryId(categoryId)
            .map { categoryExpandedStatusEntityToCategoryExpandedStatusMapper.map(it) }
            // Without a stored status the category counts as expanded
            .onErrorReturn { CategoryExpandedStatus(categoryId, true) }
    }

    /**
     * Each list the DAO emits is mapped as a whole.
     */
    override fun observeAllExpandedStatuses(): Observable<List<CategoryExpandedStatus>> {
        return categoryExpandedStatusDao.observeAll()
            .map(categoryExpandedStatusEntityToCategoryExpandedStatusMapper::mapList)
    }
}
