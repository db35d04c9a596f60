// Stands in for the app's Parse cloud code: the functions the app calls
// (stores, coupons, offers, messages, redeemCoupon).
const M = { useMasterKey: true };
const q = (cls) => new Parse.Query(cls);

Parse.Cloud.define('stores', () => q('Store').ascending('storeId').limit(1000).find(M));
Parse.Cloud.define('coupons', () => q('Coupon').greaterThan('expires', new Date()).limit(1000).find(M));
Parse.Cloud.define('offers', () => q('Offer').limit(1000).find(M));
Parse.Cloud.define('messages', () => q('Message').descending('createdAt').limit(1000).find(M));

Parse.Cloud.define('redeemCoupon', async ({ params, user }) => {
  const couponId = params.couponId;
  const coupon = couponId && (await q('Coupon').equalTo('objectId', String(couponId)).first(M));
  if (!coupon) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Unknown coupon');
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A user is required');
  if (coupon.get('expires') < new Date()) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'Coupon has expired');
  const done = await q('Redemption').equalTo('user', user).equalTo('couponId', coupon.id).first(M);
  if (done) throw new Parse.Error(Parse.Error.DUPLICATE_VALUE, 'Coupon already redeemed');
  await new Parse.Object('Redemption').save({ user, couponId: coupon.id }, M);
  return true;
});
