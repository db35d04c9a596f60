// Stands in for the Parse backend's production data: creates the classes the app reads and writes
// (with their CLPs and fields) and loads made-up stores, coupons, offers and messages, once.
const fs = require('fs');
const path = require('path');
const cfg = require('./config');
const Parse = require(require.resolve('parse/node', { paths: [path.dirname(require.resolve('parse-server'))] }));
Parse.initialize(cfg.appId, undefined, cfg.masterKey);
Parse.masterKey = cfg.masterKey;
Parse.serverURL = cfg.serverURL;
const M = { useMasterKey: true };

const READ = { find: { '*': true }, get: { '*': true }, count: { '*': true } };
const NONE = { find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };
let schemas;
async function ensureClass(name, fields, clp) {
  const s = new Parse.Schema(name);
  const cur = (schemas ||= await Parse.Schema.all()).find((c) => c.className === name);
  for (const [f, t] of Object.entries(fields)) {
    if (cur && cur.fields[f]) continue;
    if (t.startsWith('Pointer:')) s.addPointer(f, t.slice(8)); else s.addField(f, t);
  }
  if (clp) s.setCLP({ ...NONE, ...clp });
  await (cur ? s.update() : s.save());
}

const day = (n) => new Date(Date.now() + n * 864e5);
const files = {};
const file = (name) => (files[name] ||= new Parse.File(name, // one upload per image, shared
  { base64: fs.readFileSync(path.join(__dirname, 'data', name)).toString('base64') }, 'image/png').save(M));
const hours = 'Mon-Fri: 5am - 11pm\nSat: 6am - 11pm\nSun: 7am - 10pm';
const stores = [ // storeId, lat, lon, address, city, phone, extra fields
  ['101', 38.5131, -90.4360, '1200 Sample Rd', 'Fenton, MO 63026', '(636) 555-0101', { fuelDiscount: -0.10 }],
  ['102', 38.5950, -90.5462, '300 Example Ave', 'Ballwin, MO 63011', '(636) 555-0102', { adjustFuelPrice: 0.02, fuelDiscount: -0.10 }],
  ['103', 38.6631, -90.5771, '45 Placeholder Pkwy', 'Chesterfield, MO 63017', '(636) 555-0103', { adjustFuelPrice: 0, fuelDiscount: -0.05 }],
  ['104', 38.5026, -90.6279, '9 Demo Dr', 'Eureka, MO 63025', '(636) 555-0104', {}],
  ['105', 38.4328, -90.3776, '780 Test St', 'Arnold, MO 63010', '(636) 555-0105', { fuelDiscount: -0.10 }],
  ['106', 38.8114, -90.8529, '15 Mock Blvd', 'Wentzville, MO 63385', '(636) 555-0106', { fuelDiscount: -0.10 }],
];

(async () => {
  await ensureClass('Store', { storeId: 'String', lat: 'Number', lon: 'Number', address: 'String', city: 'String',
    phone: 'String', hours: 'String', amenities: 'Array', adjustFuelPrice: 'Number', fuelDiscount: 'Number', image: 'File' }, READ);
  await ensureClass('Coupon', { title: 'String', description: 'String', expires: 'Date', image: 'File',
    thumbnail: 'File', barcode: 'String' }, READ);
  await ensureClass('Offer', { image: 'File' }, READ);
  await ensureClass('Message', { title: 'String', message: 'String', link: 'String' }, READ);
  await ensureClass('Redemption', { user: 'Pointer:_User', couponId: 'String' }, {});
  await ensureClass('_User', { redemptions: 'Array' });
  await ensureClass('_Installation', { favoriteStore: 'String', favoriteFuel: 'String',
    fastBackUsername: 'String', fastBackUserID: 'String' });

  if (await new Parse.Query('Store').first(M)) return console.log('seed: data already there, skipped');
  const amenities = ['Restrooms', 'ATM', 'Car Wash', 'Coffee', 'Diesel', 'Air Pump'];
  await Parse.Object.saveAll(await Promise.all(stores.map(async ([storeId, lat, lon, address, city, phone, extra], i) =>
    new Parse.Object('Store', { storeId, lat, lon, address, city, phone, hours, ...extra,
      amenities: amenities.slice(0, 3 + (i % 4)), image: await file('store.png') }))), M);
  const coupon = async (title, description, expires, barcode) => new Parse.Object('Coupon', { title, description,
    expires, image: await file('coupon.png'), thumbnail: await file('coupon-thumb.png'), ...(barcode && { barcode }) });
  await Parse.Object.saveAll([
    await coupon('Free Fountain Drink', 'Any size fountain drink, free with any purchase.', day(60), '045123000018'),
    await coupon('Two Donuts for $1', 'Two glazed donuts for one dollar.', day(45), '045123000025'),
    await coupon('Car Wash Week', 'Show this coupon at the counter for 20% off any car wash.', day(30)),
    await coupon('Old Snack Deal', 'This coupon has expired.', day(-5), '036000291452'),
  ], M);
  await Parse.Object.saveAll([new Parse.Object('Offer', { image: await file('offer1.png') }),
    new Parse.Object('Offer', { image: await file('offer2.png') })], M);
  const messages = [
    { title: 'Welcome', message: 'Thanks for installing the Sample Fuel Co app!' },
    { title: 'Gas prices', message: 'Check today\'s prices at stores near you.', link: 'zgn-screen:STORES/GAS PRICES' },
    { title: 'New coupons', message: 'Fresh coupons are waiting for you in the app.' },
  ];
  for (const m of messages) await new Parse.Object('Message', m).save(null, M); // one by one: distinct createdAt
  console.log('seed: loaded 6 stores, 4 coupons, 2 offers, 3 messages');
})().catch((e) => { console.error('seed failed:', e); process.exit(1); });
