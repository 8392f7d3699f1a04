/*
 * Declares the Retrofit endpoints for subject, search, UGC video, sport match and tab data under
 * one path prefix. Each method is a Kotlin suspend function seen from Java: the trailing
 * Continuation receives the parsed BaseDto, and the Object return is either that value or the
 * coroutine suspension marker. Every call also sends a host query parameter. The paths are
 * relative, so they resolve against the base URL the Retrofit instance was built with.
 */
package app.auth;

import com.nortano.app.data.remote.dto.BaseDto;
import com.nortano.app.data.remote.dto.SubjectListDto;
import com.nortano.app.data.remote.dto.SubjectListRequest;

import com.google.gson.JsonObject;
import kotlin.coroutines.Continuation;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SubjectApi {
  /**
   * The JsonObject body is serialized by the converter configured on the Retrofit instance, and
   * the reply comes back wrapped in BaseDto.
   */
  @POST("wefeed-mobile-bff/subject-api/search/v2")
  Object search(
      @Query("host") String host,
      @Body JsonObject jsonObject,
      Continuation<? super BaseDto<JsonObject>> continuation);

  /**
   * All ten paging and range parameters are primitive ints, so every one of them is always sent,
   * zeros included; a caller cannot leave one out.
   */
  @GET("wefeed-mobile-bff/subject-api/resource")
  Object resource(
      @Query("host") String host,
      @Query("subjectId") String subjectId,
      @Query("page") int page,
      @Query("perPage") int perPage,
      @Query("all") int all,
      @Query("startPosition") int startPosition,
      @Query("endPosition") int endPosition,
      @Query("pagerMode") int pagerMode,
      @Query("se") int se,
      @Query("epFrom") int epFrom,
      @Query("epTo") int epTo,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/subject-api/bottom-tab")
  Object bottomTab(
      @Query("host") String host, Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/subject-api/season-info")
  Object seasonInfo(
      @Query("host") String host,
      @Query("subjectId") String subjectId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  /**
   * This is the only call with typed request and reply classes: SubjectListRequest goes in and
   * SubjectListDto comes out.
   */
  @POST("wefeed-mobile-bff/subject-api/list")
  Object subjectList(
      @Query("host") String host,
      @Body SubjectListRequest subjectListParams,
      Continuation<? super BaseDto<SubjectListDto>> continuation);

  @GET("wefeed-mobile-bff/ugc/video/download")
  Object ugcVideoDownload(
      @Query("host") String host,
      @Query("ugcVideoId") String ugcVideoId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/ugc/video/first-by-subject")
  Object firstBySubject(
      @Query("host") String host,
      @Query("subjectId") String subjectId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/sport/match-detail")
  Object matchDetail(
      @Query("host") String host,
      @Query("matchId") String matchId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/ugc/collection/download-list")
  Object collectionDownloadList(
      @Query("host") String host,
      @Query("collectionId") String collectionId,
      @Query("page") int page,
      @Query("perPage") int perPage,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/subject-api/get")
  Object subjectDetail(
      @Query("host") String host,
      @Query("subjectId") String subjectId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/subject-api/get-ext-captions")
  Object extCaptions(
      @Query("host") String host,
      @Query("resourceId") String resourceId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  /**
   * page and tabId are ints and are always sent, while the String version is dropped from the URL
   * when it is null.
   */
  @GET("wefeed-mobile-bff/tab-operating")
  Object tabOperating(
      @Query("host") String host,
      @Query("page") int page,
      @Query("tabId") int tabId,
      @Query("version") String version,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/ugc/collection/resolution")
  Object collectionResolution(
      @Query("host") String host,
      @Query("collectionId") String collectionId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  /**
   * se and ep are boxed Integers, and Retrofit leaves out a query parameter whose value is null;
   * for example, se=1 with ep=null sends only se=1.
   */
  @GET("wefeed-mobile-bff/subject-api/play-info")
  Object playInfo(
      @Query("host") String host,
      @Query("subjectId") String subjectId,
      @Query("se") Integer seIn,
      @Query("ep") Integer epIn,
      Continuation<? super BaseDto<JsonObject>> continuation);

  @GET("wefeed-mobile-bff/post/get")
  Object postGet(
      @Query("host") String host,
      @Query("postId") String postId,
      Continuation<? super BaseDto<JsonObject>> continuation);

  /**
   * Takes the same parameters as playInfo and handles nulls the same way, but requests the v2
   * path.
   */
  @GET("wefeed-mobile-bff/subject-api/play-info/v2")
  Object playInfoV2(
      @Query("host") String host,
      @Query("subjectId") String subjectId,
      @Query("se") Integer seIn,
      @Query("ep") Integer epIn,
      Continuation<? super BaseDto<JsonObject>> continuation);

  /**
   * Here tabId is a String, while tabOperating takes it as an int; both end up as text in the
   * query string.
   */
  @GET("wefeed-mobile-bff/tab/ranking-list")
  Object vtRankingList(
      @Query("host") String host,
      @Query("rankingListId") String rankingListId,
      @Query("categoryType") String categoryType,
      @Query("tabId") String tabId,
      @Query("page") int page,
      @Query("perPage") int perPage,
      Continuation<? super BaseDto<JsonObject>> continuation);
}
