/*
 * Lets the user pick a province, city and district in three cascading spinners fed by RegionData,
 * and returns the chosen names as a JSON string in the result Intent. Choosing a province rebuilds
 * the city adapter, and the city listener rebuilds the district adapter. Each level resets every
 * level below it to index -1 and name "". The OK button checks each level against its adapter
 * size, then finishes with RESULT_OK and the extra "result". Cancel only calls finish().
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.obvanex.appcloud.app_appdiy3839.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelectActivity extends Activity {
	private RegionData regionData;
	Spinner provinceSpinner;
	Spinner citySpinner;
	Spinner countySpinner;
	private ArrayAdapter<String> provinceAdapter;
	private ArrayAdapter<String> cityAdapter;
	private ArrayAdapter<String> countyAdapter;
	/**
	 * Selected position at each level. -1 marks a level that was reset by a change above it and
	 * has not been picked again.
	 */
	Integer provinceIndex;
	Integer cityIndex;
	Integer countyIndex;
	/**
	 * Selected names; these become the "province", "city" and "district" fields of the returned
	 * JSON.
	 */
	String province;
	String city;
	String district;
	private Button okButton;
	private Button cancelButton;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.layout_region_selector);
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.i("RegionSelectActivity", "p:" + province + " c:" + city
						+ " d:" + district);

				// The same rule is applied to each level, where n is the adapter's entry count. If
				// n > 1, the position must be above 0. If n == 0, the position must be 0 or below.
				// If n == 1, the position must be exactly 0. Example: with 5 districts, position 0
				// fails and position 2 passes.
				boolean isCountyOk = false;
				int count = countySpinner.getAdapter().getCount();
				if (count > 1) {
					if (countyIndex > 0) {
						isCountyOk = true;
					}
				} else if (count == 0) {
					if (countyIndex <= 0) {
						isCountyOk = true;
					}
				} else {
					if (countyIndex == 0) {
						isCountyOk = true;
					}
				}

				boolean isCityOk = false;
				int c = citySpinner.getAdapter().getCount();
				if (c > 1) {
					if (cityIndex > 0) {
						isCityOk = true;
					}
				} else if (c == 0) {
					if (cityIndex <= 0) {
						isCityOk = true;
					}
				} else {
					if (cityIndex == 0) {
						isCityOk = true;
					}
				}

				boolean isProvinceOk = false;
				int p = provinceSpinner.getAdapter().getCount();
				if (p > 1) {
					if (provinceIndex > 0) {
						isProvinceOk = true;
					}
				} else if (p == 0) {
					if (provinceIndex <= 0) {
						isProvinceOk = true;
					}
				} else {
					if (provinceIndex == 0) {
						isProvinceOk = true;
					}
				}

				// All three levels must pass; otherwise a short toast asks the user to complete
				// the selection, and the activity stays open.
				if (isCountyOk && isCityOk && isProvinceOk) {
					JSONObject result = new JSONObject();
					try {
						// A null name is written as "", so the JSON always carries all three keys
						// along with status 1.
						result.put("province", (null == province) ? "": province);
						result.put("city", (null == city) ? "": city);
						result.put("district",(null == district) ? "": district);
						result.put("status", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent data = new Intent();
					// The caller receives the JSON as a string under the key "result" and must
					// parse it back.
					data.putExtra("result", result.toString());
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(context, "请选择完整信息", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Built on every onCreate, so the asset is read and parsed again each time this screen
		// opens.
		regionData = new RegionData(this);

		provinceSpinner = (Spinner) findViewById(R.id.province_spinner);
		provinceSpinner.setPromptId(R.string.province);
		provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, regionData.getProvinceNames());
		provinceAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		provinceSpinner.setAdapter(provinceAdapter);
		// Each selection in the province spinner runs onProvinceSelected, which rebuilds the whole
		// city level.
		provinceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						onProvinceSelected();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Records the district name and position. Only the county spinner's listener calls this.
	 */
	public final void onCountySelected() {
		district = countySpinner.getSelectedItem().toString();
		countyIndex = countySpinner.getSelectedItemPosition();
	}

	/**
	 * Rebuilds the district level for the current provinceIndex and cityIndex. It depends on
	 * onProvinceSelected having already set provinceIndex.
	 */
	public final void onCitySelected() {
		// 选择市
		cityIndex = citySpinner.getSelectedItemPosition();
		// After this reset, a district list with one or more entries fails the OK check until
		// onCountySelected runs. An empty list still passes, because -1 is 0 or below.
		countyIndex = -1;
		district = "";
		city = citySpinner.getSelectedItem().toString();

		// 选择区县
		countySpinner = (Spinner) findViewById(R.id.county_spinner);
		countySpinner.setPromptId(R.string.district);
		countyAdapter = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item,
				regionData.getDistrictNames(provinceIndex, cityIndex));
		countyAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		countySpinner.setAdapter(countyAdapter);
		countySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						onCountySelected();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Resets city and district state and gives the city spinner a new adapter for the chosen
	 * province. It also attaches the listener that leads to onCitySelected.
	 */
	public final void onProvinceSelected() {
		// 选择省
		provinceIndex = provinceSpinner.getSelectedItemPosition();
		// Like the district reset, -1 keeps OK from passing for a non-empty city list until a city
		// is picked.
		cityIndex = -1;
		countyIndex = -1;
		city = "";
		district = "";
		province = provinceSpinner.getSelectedItem().toString();

		// 选择市
		citySpinner = (Spinner) findViewById(R.id.city_spinner);
		countySpinner = (Spinner) findViewById(R.id.county_spinner);
		citySpinner = (Spinner) findViewById(R.id.city_spinner);
		citySpinner.setPromptId(R.string.city);
		cityAdapter = new ArrayAdapter<String>(context,
				R.layout.simple_spinner_item,
				regionData.getCityNames(provinceIndex));
		cityAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		citySpinner.setAdapter(cityAdapter);

		citySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						onCitySelected();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}
}
