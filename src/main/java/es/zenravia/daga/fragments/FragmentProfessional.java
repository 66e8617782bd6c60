/*
 * Lets the signed-in user pick a professional by country, then province, then name, accept a legal
 * notice, and assign that professional to their account, or remove the one already assigned.
 * onResume first redraws the assigned professional from the cached user and then starts
 * ProfessionalTask, which downloads the catalogue and fills the province and professional maps
 * that the three pickers read. The pickers run in order because each one reveals the next row: a
 * country shows the province row, and a province shows the professional row. AddProfessionalTask
 * and RemoveProvessionalTask send the change to the server, store the updated user in the local
 * database, and call updateSelectedProfessional to switch between the assigned view and the
 * selection view.
 */
package es.zenravia.daga.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.fragments.dialogs.SelectionDialog;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGProfessional;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.utils.TaskHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentProfessional extends BaseFragment
{
	private LinearLayout btnProfessionRemove;
	private	LinearLayout btnProfessionAdd;
	private	RelativeLayout btnProfessional;
	private	RelativeLayout btnProfessionalProvince;
	private	RelativeLayout btnProfessionalCountry;
	private	RelativeLayout progressBar;
	private TextView txtProfessional;
	private TextView txtProfessionalProvince;
	private TextView txtProfessionalCountry;
	private TextView txtProfessionalName;
	private TextView txtProfessionalPhone;
	private TextView txtProfessionalDescription;
	private LinearLayout llProfessional;
	private LinearLayout llProfessionalProvince;
	private LinearLayout llProfessionalSelected;
	private LinearLayout llSelectProfessional;

	private TextView btnProfessionalLegalAccept;
	private TextView btnProfessionalLegalReject;
	private AppCompatCheckBox checkboxProfessionalLegal;
	private TextView txtProfessionalLegal;
	private RelativeLayout rlLegalProfessional;

	/**
	 * Professional picked in the selector and not yet saved. Accept hands it to
	 * AddProfessionalTask, and a successful removal sets it back to null.
	 */
	private DGProfessional professional;
	/**
	 * Country chosen in the country dialog. The province picker reads it as a key into
	 * hshProvinces, so a country must be chosen before a province.
	 */
	private String country;
	private String province;

	/**
	 * Flat copy of the last non-empty download. ProfessionalTask fills it, but none of the shown
	 * pickers read it.
	 */
	List<DGProfessional> professionalList = new ArrayList<>();
	/**
	 * Professionals grouped under their province name only, without the country. Filled by
	 * ProfessionalTask and read by the professional picker using the current province.
	 */
	HashMap<String, List<DGProfessional>> hshProfessionals = new HashMap<>();
	/**
	 * Each country mapped to its distinct province names in download order. The pickers sort these
	 * when they build their dialogs.
	 */
	HashMap<String, List<String>> hshProvinces = new HashMap<>();

	/**
	 * Builds the fragment with an empty arguments bundle. No state is passed in, because
	 * everything is loaded in onResume.
	 */
	public static FragmentProfessional newInstance()
	{
		FragmentProfessional fragment = new FragmentProfessional();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.fragment_professional, container, false);
		setHasOptionsMenu(true);
		super.setUpToolbar(getString(R.string.menu_professional));

		initComponents(rootView);
		initListeners();
		return rootView;
	}

	/**
	 * Inicialización de los componentes de la vista.
	 */
	private void initComponents(View rootView)
	{
		llProfessionalSelected = (LinearLayout) rootView.findViewById(R.id.llProfessionalSelected);
		llSelectProfessional = (LinearLayout) rootView.findViewById(R.id.llSelectProfessional);
		txtProfessional = (TextView) rootView.findViewById(R.id.txtProfessional);
		llProfessional = (LinearLayout) rootView.findViewById(R.id.llProfessional);
		llProfessionalProvince = (LinearLayout) rootView.findViewById(R.id.llProfessionalProvince);
		txtProfessionalProvince = (TextView) rootView.findViewById(R.id.txtProfessionalProvince);
		txtProfessionalCountry = (TextView) rootView.findViewById(R.id.txtProfessionalCountry);
		txtProfessionalName = (TextView) rootView.findViewById(R.id.txtProfessionalName);
		txtProfessionalPhone = (TextView) rootView.findViewById(R.id.txtProfessionalPhone);
		txtProfessionalDescription = (TextView) rootView.findViewById(R.id.txtProfessionalDescription);
		progressBar = (RelativeLayout) rootView.findViewById(R.id.progressBar);
		btnProfessionRemove = (LinearLayout) rootView.findViewById(R.id.btnProfessionRemove);
		btnProfessionAdd = (LinearLayout) rootView.findViewById(R.id.btnProfessionAdd);
		btnProfessional = (RelativeLayout) rootView.findViewById(R.id.btnProfessional);
		btnProfessionalProvince = (RelativeLayout) rootView.findViewById(R.id.btnProfessionalProvince);
		btnProfessionalCountry = (RelativeLayout) rootView.findViewById(R.id.btnProfessionalCountry);

		btnProfessionalLegalAccept = (TextView) rootView.findViewById(R.id.btnProfessionalLegalAccept);
		btnProfessionalLegalReject = (TextView) rootView.findViewById(R.id.btnProfessionalLegalReject);
		checkboxProfessionalLegal = (AppCompatCheckBox) rootView.findViewById(R.id.checkboxProfessionalLegal);
		txtProfessionalLegal = (TextView) rootView.findViewById(R.id.txtProfessionalLegal);
		rlLegalProfessional = (RelativeLayout) rootView.findViewById(R.id.rlLegalProfessional);

		// The link only opens on tap if the view has a LinkMovementMethod. The transform filter
		// makes every match of the privacy-policy text in the resource point to the one fixed
		// policy address, whatever text was matched.
		txtProfessionalLegal.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {

			@Override
			public final String transformUrl(final Matcher match, final String url) {
				return "http://app.example/politica-de-privacidad/";
			}
		};
		final Pattern mentionPattern = Pattern.compile(getString(R.string.professional_privacy_policy));
		Linkify.addLinks(txtProfessionalLegal,mentionPattern, "http://app.example/politica-de-privacidad/",
				Linkify.sUrlMatchFilter, mentionFilter);

		// Starting state before onResume runs: only the selection area is shown, and the province
		// row, the professional row and the legal overlay stay hidden until the user reaches those
		// steps.
		llProfessional.setVisibility(View.GONE);
		llProfessionalProvince.setVisibility(View.GONE);
		llProfessionalSelected.setVisibility(View.GONE);
		llSelectProfessional.setVisibility(View.VISIBLE);
		rlLegalProfessional.setVisibility(View.GONE);

	}

	public void callPhoneNumber(String numero)
	{
		try
		{
			// API 23 and above ask for dangerous permissions at run time, so CALL_PHONE is checked
			// there. Older versions grant it at install and dial straight away.
			if (Build.VERSION.SDK_INT > 22) {

				if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					// When the permission is missing, this call only asks for it with request code
					// 101 and returns without dialing, so the user has to tap the number again
					// once it is granted.
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 101);

					return;
				}

				Intent llamada = new Intent(Intent.ACTION_CALL);
				llamada.setData(Uri.parse("tel:" + numero));
				startActivity(llamada);
			}
			else
			{
				Intent llamada = new Intent(Intent.ACTION_CALL);
				llamada.setData(Uri.parse("tel:" + numero));
				startActivity(llamada);
			}

		}
		catch (Exception ex)
		{
			// Any failure while starting the call, such as no activity to handle ACTION_CALL, is
			// printed and dropped, and the user sees nothing.
			ex.printStackTrace();
		}
	}

	/**
	 * Inicialización de los listeners de los componentes.
	 */
	private void initListeners()
	{
		txtProfessionalPhone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Llama al teléfono mostrado del profesional asignado
				callPhoneNumber(txtProfessionalPhone.getText().toString());
			}
		});

		btnProfessionRemove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Removal needs no confirmation. The task sends an empty assignment for the
				// current user.
				TaskHelper.execute(new RemoveProvessionalTask());

			}
		});

		btnProfessionalCountry.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ArrayList<String> countryList = new ArrayList<>();

				for (String country : hshProvinces.keySet())
				{
					countryList.add(country);
				}

				// Map keys come back in no set order, so the countries are sorted to give a stable
				// alphabetical list. The chosen index then maps back through the same sorted list.
				Collections.sort(countryList);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.country_selector));

				builder.setItems(countryList.toArray(new String[countryList.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int item)
					{
						country = countryList.get(item);
						txtProfessionalCountry.setText(country);
						llProfessionalProvince.setVisibility(View.VISIBLE);

						// The province, and the professional picked under it, are kept only if the
						// new country also contains that province. For example, going from country
						// X with provinces [A, B] to country Y with [C] clears province A and the
						// picked professional, and hides the professional row.
						if (!hshProvinces.get(country).contains(province))
						{
							province = "";
							txtProfessionalProvince.setText("");
							professional = null;
							txtProfessional.setText("");
							llProfessional.setVisibility(View.GONE);
						}
					}
				});
				builder.show();
			}
		});

		btnProfessionalProvince.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ArrayList<String> provinceList = new ArrayList<>();

				// The province row only becomes visible after a country is chosen, which is what
				// makes the country lookup here available.
				for (String province : hshProvinces.get(country))
				{
					provinceList.add(province);
				}

				Collections.sort(provinceList);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.province_selector);

				builder.setItems(provinceList.toArray(new String[provinceList.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int item)
					{
						// Choosing a province does not clear an earlier professional pick. It only
						// reveals the professional row, which lists the professionals stored under
						// this province name.
						province = provinceList.get(item);
						txtProfessionalProvince.setText(province);
						llProfessional.setVisibility(View.VISIBLE);
					}
				});
				builder.show();
			}
		});

		btnProfessional.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ArrayList<String> items = new ArrayList<>();
				final HashMap<String, DGProfessional> hshProfName = new HashMap<>();

				for (DGProfessional prof : hshProfessionals.get(province))
				{
					String key = prof.getSearchName();
					hshProfName.put(key, prof);
					items.add(key);
				}

				Collections.sort(items);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.professional_selector);

				builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int item)
					{
						String key = items.get(item);
						professional = hshProfName.get(key);

						txtProfessional.setText(key);
					}
				});

				// The professional list is shown in a SelectionDialog, whose listener stores the
				// chosen professional and shows its search name.
				SelectionDialog d = new SelectionDialog();
				d.setListener(new SelectionDialog.SelectionDialogListener()
				{
					@Override
					public void onItemSelected(final DGProfessional professionalA)
					{
						professional = professionalA;
						txtProfessional.setText(professionalA.getSearchName());
					}
				});
				d.setArguments(new Bundle());
				// The cast works because ProfessionalTask only ever stores ArrayList instances in
				// hshProfessionals.
				d.setItems((ArrayList<DGProfessional>) hshProfessionals.get(province));
				d.show(getChildFragmentManager(), "selectioDialog");
			}
		});

		btnProfessionAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final DGUser actualUser = DagaApplication.getInstance().getActualUser();

				// A surname is required before the legal overlay can open, so a user without one
				// only gets an error and never reaches the accept step.
				if (actualUser.getSurname() == null || actualUser.getSurname().isEmpty())
				{
					showError(getString(R.string.error_user_needs_surname));
				}
				else
				{
					rlLegalProfessional.setVisibility(View.VISIBLE);

				}

			}
		});

		btnProfessionalLegalReject.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rlLegalProfessional.setVisibility(View.GONE);
			}
		});

		btnProfessionalLegalAccept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// The assignment is sent only once the legal checkbox is ticked. Otherwise the
				// overlay stays open and an error is shown.
				if(checkboxProfessionalLegal.isChecked())
				{
					rlLegalProfessional.setVisibility(View.GONE);

					// The task stores the professional that is picked at the moment of the tap, so
					// a later pick does not change a request that is already running.
					TaskHelper.execute(new AddProfessionalTask(professional));
				}
				else
				{
					showError(getString(R.string.error_legal_professional));
				}


			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Redrawing from the cached user first shows the current assignment at once, before the
		// catalogue download ends. The download runs again on every resume.
		updateSelectedProfessional();
		TaskHelper.execute(new ProfessionalTask());
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Actuliza el profesional de forma visual
	 */
	private void updateSelectedProfessional()
	{
		final DGProfessional professionalA = DagaApplication.getInstance().getActualUser().getProfessional();

		if (professionalA != null)
		{
			txtProfessionalName.setText(professionalA.getFullName());
			txtProfessionalDescription.setText(professionalA.getDescription());

			// The phone row is hidden when the number is null or empty, so a blank number cannot
			// be tapped and dialed.
			if(professionalA.getPhone() != null && professionalA.getPhone().length() > 0)
			{
				txtProfessionalPhone.setText(professionalA.getPhone());
				txtProfessionalPhone.setVisibility(View.VISIBLE);
			}
			else
			{
				txtProfessionalPhone.setVisibility(View.GONE);
			}
		}
		else
		{
			txtProfessional.setText("");
			txtProfessionalName.setText("");
			txtProfessionalDescription.setText("");
		}

		// Exactly one of the two areas is visible: the assigned professional's details, or the
		// selection controls.
		llProfessionalSelected.setVisibility(professionalA != null ? View.VISIBLE : View.GONE);
		llSelectProfessional.setVisibility(professionalA != null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Descarga los profesionales y los agrupa por país y provincia.
	 */
	private class ProfessionalTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				List<DGProfessional> professionals = RESTManager.getInstance().getProfessionals();

				// The maps are rebuilt only when the server returns at least one professional. A
				// null or empty result, or an exception, keeps the data from the previous load.
				if (professionals != null && professionals.size() > 0)
				{
					hshProfessionals.clear();
					hshProvinces.clear();
					professionalList.clear();
					professionalList.addAll(professionals);

					for (DGProfessional pro : professionals)
					{
						// Groups each professional under its country and province. For example,
						// P1(X, A), P2(X, B) and P3(X, A) give hshProvinces {X: [A, B]} and
						// hshProfessionals {A: [P1, P3], B: [P2]}.
						List<String> provinces = hshProvinces.get(pro.getCountry());


						if (provinces == null)
						{
							provinces = new ArrayList<>();
						}

						if (!provinces.contains(pro.getProvince()))
						{
							provinces.add(pro.getProvince());
						}

						// The put is repeated on every pass so that a list created just above is
						// stored. For a list that already exists it puts back the same list.
						hshProvinces.put(pro.getCountry(), provinces);

						List<DGProfessional> lista = hshProfessionals.get(pro.getProvince());

						if (lista == null)
						{
							lista = new ArrayList<>();
						}

						lista.add(pro);
						hshProfessionals.put(pro.getProvince(), lista);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			progressBar.setVisibility(View.GONE);
			int professionalNum = hshProfessionals.size();
		}
	}

	/**
	 * Asigna el profesional seleccionado al usuario actual.
	 */
	private class AddProfessionalTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Shadows the fragment's field of the same name, so this task works on the professional
		 * handed to its constructor.
		 */
		private DGProfessional professional;

		public AddProfessionalTask(final DGProfessional professionalA)
		{
			professional = professionalA;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				DGUser user = DagaApplication.getInstance().getActualUser();

				DGObjectResponse response = RESTManager.getInstance().updateProfessional(user, professional);

				if(response != null)
				{
					// A positive value in the error field is taken as the id of the new
					// assignment. It is written onto the professional before the user is saved
					// locally.
					if(response.getError() > 0)
					{
						professional.setId(response.getError());
						user.setProfessional(professional);
						DagaApplication.getInstance().getDbManager().updateUser(user);
					}

					// The server's code goes back unchanged, and -1 stands for a null response or
					// an exception, so onPostExecute treats only positive values as success.
					return response.getError();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer id)
		{
			if(id > 0)
			{
				updateSelectedProfessional();
			}
			else
			{
				activity.showMessage(activity.getString(R.string.app_name), activity.getString(R.string.error_adding_professional));
			}

			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Quita el profesional asignado al usuario actual.
	 */
	private class RemoveProvessionalTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				DGUser user = DagaApplication.getInstance().getActualUser();

				DGObjectResponse response = RESTManager.getInstance().updateProfessional(user, null);

				if(response != null)
				{
					// Removal accepts zero as well as positive codes, unlike adding, which needs a
					// code above zero.
					if(response.getError() >= 0)
					{
						user.setProfessional(null);
						// This clears the fragment's picked professional, because this task has no
						// field of its own with that name.
						professional = null;
						DagaApplication.getInstance().getDbManager().updateUser(user);
					}

					return response.getError();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer id)
		{
			// Zero or more redraws from the updated user, which now has no professional, so the
			// selection controls show again. A negative value shows the removal error.
			if(id >= 0)
			{
				updateSelectedProfessional();
			}
			else
			{
				activity.showMessage(activity.getString(R.string.app_name), activity.getString(R.string.error_removing_professional));
			}

			progressBar.setVisibility(View.GONE);
		}
	}
}
